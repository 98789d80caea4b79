package de.brilaro.lib.view.dnd;

import android.graphics.Canvas;

/**
 * A view, which is dnd-able<br>
 * <br>
 * 
 */
public interface DnDAbleView {
	/**
	 * Width of the dnd-able View
	 * 
	 * @return
	 */
	public int getDnDWidth();

	/**
	 * Height of the dnd-able View
	 * 
	 * @return
	 */
	public int getDnDHeight();

	/**
	 * The view should be drawn on the canvas manually, not as view!
	 * 
	 * @param canvas
	 *            The canvas to be painted on
	 */
	public void drawDnD(Canvas canvas);
}
