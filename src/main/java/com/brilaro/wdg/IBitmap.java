package com.brilaro.wdg;

import java.nio.ByteBuffer;

/**
 * A bitmap whose pixels lie in a ByteBuffer, row after row without padding.
 */
public interface IBitmap {
	int getWidth();

	int getHeight();

	PixelFormat getPixelFormat();

	/**
	 * The pixel buffer; give it back with unlockData.
	 */
	ByteBuffer lockData();

	/**
	 * Call once per lockData, also when the work on the buffer fails.
	 */
	void unlockData();

	void destroy();
}
