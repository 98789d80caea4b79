package de.brilaro.android.core.ui.dnd;

import android.view.MotionEvent;

public interface DnDOnDragStartListener {
    /**
     * Called by a draggable view with the motion event that should begin the drag.
     */
    public void startAsDrag(MotionEvent ev);
}
