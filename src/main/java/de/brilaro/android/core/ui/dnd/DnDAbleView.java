package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;

/**
 * Interface to generic display views
 */
public interface DnDAbleView {
    /**
     * Returns if this view could really dragged
     */
    public boolean isDragable();

    /**
     * Draw oneself on that canvas with 0,0 as translation origin
     *
     * @param canvas
     */
    public void drawDnD(Canvas canvas);

    /**
     * Returns the calculated width of this view
     */
    public int getDnDWidth();

    /**
     * Returns the calculated height of this view
     */
    public int getDnDHeight();

    /**
     * This method will be invoked to announce that this view was dragged
     *
     * @param visible true if this view should be increase invisibility, a second method call
     *                with false must be done to decrease invisibility again
     */
    public void setDraggingVisible(boolean visible);
}
