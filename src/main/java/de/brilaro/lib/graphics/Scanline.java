/*
 * Holds one row of pixels as four parallel channel arrays of equal length, fixed at construction.
 */
package de.brilaro.lib.graphics;

public class Scanline {
	public final int[] alpha;
	public final int[] red;
	public final int[] green;
	public final int[] blue;
	private final int length;

	public Scanline(int length) {
		alpha = new int[length];
		red = new int[length];
		green = new int[length];
		blue = new int[length];
		this.length = length;
	}

	public final int getLength() {
		return length;
	}
}
