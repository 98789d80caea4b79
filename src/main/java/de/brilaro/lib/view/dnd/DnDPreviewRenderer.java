package de.brilaro.lib.view.dnd;

import android.graphics.Canvas;

/**
 * Renders the preview while dragging
 */
public interface DnDPreviewRenderer {
	/**
	 * Use this canvas to draw a preview<br>
	 * <br>
	 * 
	 * @param canvas
	 *            The left-top-position will be translated to the position of
	 *            the finger, e.g. the origin is the tip of your fingerpalm
	 * @param event
	 *            Information about the current drag state
	 */
	public void draw(Canvas canvas, DnDEvent event);
}
