/*
 * A mutable rectangle of four public int edges; callers may write the fields directly, and nothing
 * keeps left below right or top below bottom.
 */
package de.brilaro.core.graphics;

/**
 * An integer rectangle from left/top (inclusive) to right/bottom (exclusive).
 */
public class Rect {

	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
	}

	public Rect(int left, int top, int right, int bottom) {
		set(left, top, right, bottom);
	}

	public void set(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public String toString() {
		return "Rect(" + left + ", " + top + ", " + right + ", " + bottom + ")";
	}
}
