package de.brilaro.android.core.ui.dnd;

import android.graphics.Canvas;

/**
 * A renderer is responsible to draw the drag visualization for the touched dragsource on the correct
 * present location.
 *
 */
public interface DnDPreviewRenderer {
    /**
     * Called only while a drag is active, not yet completed, and has a motion event.
     */
    public void draw(Canvas canvas, DnDEvent event);
}
