/*
 * Turns a long-press gesture into a position for listeners. The child is not hit-tested here but
 * taken from the shared MCSHPressed, which records it on ACTION_DOWN, so that handler must see the
 * touch events first. The position reported is the child's view id. Every other gesture callback
 * returns false and leaves the gesture unconsumed.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

import java.util.ArrayList;

/**
 * Reports a long press on the child the pressed handler last saw pressed.
 */
public class MCSHLongPressed extends MCSHBasic {
	private final MCSHPressed mPressedHandler;
	private final ArrayList<MCSHLongPressedListener> mListener = new ArrayList<MCSHLongPressedListener>();

	public MCSHLongPressed(ModularViewGroup mvg, MCSHPressed pressedHandler) {
		super(mvg);
		mPressedHandler = pressedHandler;
	}

	public static interface MCSHLongPressedListener {
		public void onLongPressed(int position);
	}

	public void registerListner(MCSHLongPressedListener l) {
		mListener.add(l);
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Null when nothing was pressed or the last pressed view now shows another id, e.g. after
		// recycling; then no listener is called.
		View v = mPressedHandler.getLastPressedView();
		if (v != null) {
			for (MCSHLongPressedListener l : mListener) {
				l.onLongPressed(v.getId());
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
	public void restoreState(View child) {
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
	}
}
