/*
 * Wraps a Bitmap with locked byte-buffer access to its pixels, row reads and writes, and a change
 * notification.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public interface DMABitmap {

	public ByteBuffer getPixels();

	public void lockPixels();

	public void unlockPixels();

	public Bitmap getBitmap();

	public void putRow(int[] scanLine, int y);

	public void getRow(int[] scanLine, int y);

	public void setBitmap(Bitmap bmp);

	public void notifyPixelsChanged();
}
