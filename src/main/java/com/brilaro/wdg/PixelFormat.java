package com.brilaro.wdg;

/**
 * The layout of one pixel.
 */
public enum PixelFormat {
	/**
	 * Premultiplied red, green, blue and alpha, one byte each.
	 */
	PM_RGBA_8888(32);

	/**
	 * Bits, not bytes: a 10 x 10 bitmap at 32 bits needs 400 bytes.
	 */
	private final int mBitsPerPixel;

	PixelFormat(int bitsPerPixel) {
		mBitsPerPixel = bitsPerPixel;
	}

	public int getBitsPerPixel() {
		return mBitsPerPixel;
	}
}
