package de.brilaro.lib.widget.interfaces;

import android.graphics.Canvas;

/**
 * This ui delagate acts as setLayoutManager class or a background.
 */
public interface IUIDelegate {
	/**
	 * Set bounds of delegate
	 * @param pStartX x
	 * @param pStartY y
	 * @param pEndX right
	 * @param pEndY bottom
	 */
	public void setBounds (int pStartX, int pStartY, int pEndX, int pEndY);
	/**
	 * Draw the delegate
	 * @param pCanvas Canvas use to draw
	 */
	public void draw (Canvas pCanvas);	
}
