/*
 * Logs memory statistics of the process at debug level, each converted to megabytes: the native
 * heap's size, free bytes and allocated bytes from Debug, and the Java runtime's max, total and
 * free memory. getCoreImage hands out a single lazily created instance.
 */
package de.brilaro.lib.utils.image;

import android.os.Debug;

import de.brilaro.lib.utils.Log;

public class WDYCoreImage {

	private long nativeHeapAllocatedSize;
	private long nativeHeapFreeSize;
	private long nativeHeapSize;

	// ----------------------------------------------------------------

	private static WDYCoreImage instance;

	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static WDYCoreImage getCoreImage() {
		if (instance == null) {
			instance = new WDYCoreImage();
		}
		return instance;
	}

	private WDYCoreImage() {
	}

	private void updateHeapData() {
		float heapSize = Debug.getNativeHeapSize() / 1024F / 1024F;
		float heapFree = Debug.getNativeHeapFreeSize() / 1024F / 1024F;
		float heapUsed = Debug.getNativeHeapAllocatedSize() / 1024F / 1024F;
	}

	public void logHeapData() {

		// Dividing by 1024 twice turns bytes into megabytes; for example, 8388608 bytes gives 8.0.
		float nativeHeapSize = Debug.getNativeHeapSize() / 1024F / 1024F;// bytes zu mb

		float nativeHeapFree = Debug.getNativeHeapFreeSize() / 1024F / 1024F;// bytes zu mb

		float nativeHeapUsed = Debug.getNativeHeapAllocatedSize() / 1024F / 1024F;// bytes zu mb

		float maxMem = Runtime.getRuntime().maxMemory() / 1024F / 1024F;

		float totalMem = Runtime.getRuntime().totalMemory() / 1024F / 1024F;

		float freeMem = Runtime.getRuntime().freeMemory() / 1024F / 1024F;

		Log.d(getClass(), "My native heap statistics are: ");
		Log.d(getClass(), nativeHeapSize, " MB total");
		Log.d(getClass(), nativeHeapFree, " MB free ");
		Log.d(getClass(), nativeHeapUsed, " MB used ");

		Log.d(getClass(), "My mem statistics are: ");
		Log.d(getClass(), maxMem, " MB max");
		Log.d(getClass(), totalMem, " MB total");
		Log.d(getClass(), freeMem, " MB free");

	}
}
