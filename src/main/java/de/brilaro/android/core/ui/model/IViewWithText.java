package de.brilaro.android.core.ui.model;

/**
 * A view that shows a text.
 */
public interface IViewWithText {
	/**
	 * The color is a packed ARGB int, as Android's color ints are.
	 */
	void setTextColor(int color);
}
