/*
 * On a double tap, passes the id of the view that MCSHPressed last reports as pressed to each
 * registered listener. Every other callback of both interfaces does nothing, and the ones
 * returning a value return false.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.lib.modview.modstate.ModularChildrenStateHandler;

import java.util.ArrayList;

/**
 * Reports a double tap on the child the pressed handler last saw pressed. It gets the double taps
 * of the gesture handler, not its plain gestures.
 */
public class MCSHDoubleClicked implements ModularChildrenStateHandler, GestureDetector.OnDoubleTapListener {
	private final MCSHPressed mPressedHandler;
	/**
	 * Created with the object, so no null check is needed; duplicates are not filtered.
	 */
	private final ArrayList<MCSHDoubleClickedListener> mListener = new ArrayList<MCSHDoubleClickedListener>();

	public MCSHDoubleClicked(MCSHPressed pressedHandler) {
		mPressedHandler = pressedHandler;
	}

	public static interface MCSHDoubleClickedListener {
		public void onDoubleClicked(int position);
	}

	public void registerListner(MCSHDoubleClickedListener l) {
		mListener.add(l);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		View v = mPressedHandler.getLastPressedView();
		// Without a pressed child the double tap is not consumed.
		if (v == null) {
			return false;
		}
		for (MCSHDoubleClickedListener l : mListener) {
			// The view id is handed on as the position, as MCSHClicked does for single taps.
			l.onDoubleClicked(v.getId());
		}
		// True whenever a child was pressed, even if no listener is registered.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
	}

	@Override
	public void restoreState(View child) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
}
