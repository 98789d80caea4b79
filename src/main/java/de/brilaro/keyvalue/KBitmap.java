package de.brilaro.keyvalue;

import std.Lang;

/**
 * The key of a bitmap's shape: width, height and color space. Bitmaps of one shape can stand in for
 * each other, e.g. in a pool of reusable bitmaps.
 */
public class KBitmap extends Key {

	private static final long serialVersionUID = 1L;

	protected int width;
	protected int height;
	protected int type;

	/**
	 * Leaves width, height and type at zero and passes no key parts to Key.
	 */
	protected KBitmap() {
	}

	public KBitmap(int width, int height, int colorSpace) {
		// The key bytes are built from width, height and colour space, in this order.
		super(Lang.getBytes(width), Lang.getBytes(height), Lang.getBytes(colorSpace));
		this.width = width;
		this.height = height;
		this.type = colorSpace;
	}
}
