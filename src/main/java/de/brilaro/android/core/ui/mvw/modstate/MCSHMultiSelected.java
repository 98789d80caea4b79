package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

import java.util.HashSet;
import java.util.Set;

/**
 * A single tap on a child switches its selection on or off; any number of children can be
 * selected. Positions are the child view ids, as with the pressed handler it relies on.
 */
public class MCSHMultiSelected extends MCSHBasic {
	private final MCSHPressed mPressedHandler;
	private final Set<Integer> mSelectedPositions = new HashSet<Integer>();

	public MCSHMultiSelected(ModularViewGroup mvg, MCSHPressed pressedHandler) {
		super(mvg);
		mPressedHandler = pressedHandler;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		View v = mPressedHandler.getLastPressedView();
		if (v == null) {
			// No child under the finger, or its view now shows another item: the tap is reported
			// as not handled.
			return false;
		}
		Integer position = v.getId();
		// remove returns false when the position was not selected, so one set operation both turns
		// it off and decides whether to add it.
		if (!mSelectedPositions.remove(position)) {
			mSelectedPositions.add(position);
		}
		// The view's state is read back from the set, so after a tap the view and the set always
		// agree.
		v.setSelected(mSelectedPositions.contains(position));
		return true;
	}

	@Override
	public void restoreState(View child) {
		// Selections are kept by id, not by view, so a recycled child takes the state of the item
		// it now shows.
		child.setSelected(mSelectedPositions.contains(child.getId()));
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
	public void onTouchEvent(MotionEvent event) {
	}
}
