package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * With the ModularChildrenStateHandler the state of the ModularViewChildren can be set. They know which children are
 * pressed or selected.<br>
 * The pressed state is implicit, use Views setPressed() method in Your onPressed().
 * Use for selected state: setSelected() in Views Constructor, bind a reference of the selected view, use this
 * reference and call setSelected() to select a View, in onRestoreState(View child) - deselect every View expected
 * of the selectedView, in onPressed() - use ModularViewGroup.getModularChildIndexHit(x, y).
 */
public interface ModularChildrenStateHandler extends GestureDetector.OnGestureListener {

	/**
	 * Receives the touch events of the ModularViewGroup.
	 * 
	 * @param event
	 */
	public void onTouchEvent(MotionEvent event);

	/**
	 * This event will be called if a child will be added.
	 * 
	 * @param child
	 */
	public void restoreState(View child);
}
