/*
 * Turns a single tap up into a click on the child that the given MCSHPressed handler last reports
 * as pressed. It remembers that view and tells the registered listeners the view's id. Every other
 * gesture callback does nothing, and the ones returning a value return false, so whether a tap is
 * a click depends only on the pressed handler.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

import java.util.ArrayList;

public class MCSHClicked extends MCSHBasic {
	private MCSHPressed mPressedHandler;
	private View mLastClickedView;
	/**
	 * Stays null until the first registerListner call creates it; dispatchOnClicked and
	 * clearListener check for that.
	 */
	private ArrayList<MCSHClickedListener> mListener;

	public MCSHClicked(ModularViewGroup mvg, MCSHPressed pressedHandler) {
		super(mvg);
		this.mPressedHandler = pressedHandler;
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
	public void onLongPress(MotionEvent e) {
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
		boolean isClicked = false;
		View v = mPressedHandler.getLastPressedView();
		// With no pressed child the tap is not a click; false is returned and the last clicked
		// view is kept.
		if (v != null) {
			isClicked = true;
			mLastClickedView = v;
			// The view's id is what listeners receive as the position.
			dispatchOnClicked(v.getId());
		}
		return isClicked;
	}

	@Override
	public void restoreState(View child) {
	}

	/**
	 * get LastClickedView
	 * 
	 * @return the last clicked View or null if nothing was clicked yet
	 */
	public View getLastClickedView() {
		return mLastClickedView;
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
	}

	private final void dispatchOnClicked(int position) {
		if (mListener != null) {
			for (MCSHClickedListener l : mListener) {
				l.onClicked(position);
			}
		}
	}

	public static interface MCSHClickedListener {
		public void onClicked(int position);
	}

	public void registerListner(MCSHClickedListener l) {
		if (mListener == null) {
			mListener = new ArrayList<MCSHClicked.MCSHClickedListener>();
		}
		// Duplicates are not checked, so a listener registered twice is told twice.
		mListener.add(l);
	}

	public void clearListener() {
		if (mListener != null) {
			mListener.clear();
		}
	}

	/**
	 * Forgets the last clicked child, e.g. when the items change.
	 */
	public void clear() {
		// getLastClickedView returns null from now on until the next click.
		mLastClickedView = null;
	}
}
