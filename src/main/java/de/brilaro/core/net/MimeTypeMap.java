package de.brilaro.core.net;

/**
 * Maps MIME types to file name extensions; the platform's table does the work.
 */
public class MimeTypeMap {
	private static final MimeTypeMap sInstance = new MimeTypeMap();

	public static MimeTypeMap getSingleton() {
		return sInstance;
	}

	/**
	 * @return the extension without a dot, for example "jpg" for "image/jpeg", or null if the
	 *         type is unknown
	 */
	public String getExtensionFromMimeType(String mimeType) {
		// Needs android.webkit, so this class works only on the Android platform.
		return android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
}
