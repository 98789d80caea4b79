package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * An Android bitmap whose pixels can be reached directly as a buffer between lockPixels and
 * unlockPixels, or row by row.
 */
public interface DMABitmap {
	ByteBuffer getPixels();

	/**
	 * getPixels is valid only between lockPixels and unlockPixels.
	 */
	void lockPixels();

	void unlockPixels();

	Bitmap getBitmap();

	void setBitmap(Bitmap bmp);

	void notifyPixelsChanged();

	void putRow(int[] scanLine, int y);

	void getRow(int[] scanLine, int y);

	boolean containsTransparentPixel();
}
