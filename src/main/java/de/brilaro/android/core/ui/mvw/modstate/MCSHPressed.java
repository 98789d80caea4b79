package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

/**
 * Tracks the child under the finger from ACTION_DOWN to ACTION_UP and keeps the last pressed child
 * after release, so tap handlers can still read it.
 */
public class MCSHPressed extends MCSHBasic {
	private View mViewPressed = null;
	/**
	 * Unlike mViewPressed, this survives ACTION_UP. The next ACTION_DOWN replaces it, with null on
	 * a miss.
	 */
	private View mViewPressedLast = null;
	/**
	 * -1 means nothing is pressed; positions are taken from the child view ids.
	 */
	private int mPressedItemPosition = -1;
	/**
	 * Kept with mViewPressedLast so getLastPressedView can tell when that view has been recycled
	 * for another item.
	 */
	private int mPressedLastItemPosition = -1;

	public MCSHPressed(ModularViewGroup mvg) {
		super(mvg);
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
		return false;
	}

	@Override
	public void restoreState(View child) {
	}

	/**
	 * get PressedView
	 * 
	 * @return the Pressed View or null if the PressedView is not valid anymore
	 *         (ex. because the user scroll the list)
	 */
	public View getPressedView() {
		View result = null;
		if (mViewPressed != null) {
			// Views are recycled while scrolling, so a changed id means the view now shows another
			// item; the stale reference is dropped and null returned.
			if (mViewPressed.getId() != mPressedItemPosition) {
				mViewPressed = null;
			} else {
				result = mViewPressed;
			}
		}
		return result;
	}

	/**
	 * @return position of the Item or -1 if no Item is pressed
	 */
	public int getPressedItemPosition() {
		return mPressedItemPosition;
	}

	/**
	 * get LastPressedView
	 * 
	 * @return the last pressed View or null if the PressedView is not valid
	 *         anymore (ex. because the user scroll the list)
	 */
	public View getLastPressedView() {
		View result = null;
		if (mViewPressedLast != null) {
			// Same recycling check as getPressedView; mPressedLastItemPosition is kept even when
			// the view is dropped.
			if (mViewPressedLast.getId() != mPressedLastItemPosition) {
				mViewPressedLast = null;
			} else {
				result = mViewPressedLast;
			}
		}
		return result;
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
		// Only DOWN and UP are handled; any other action, such as MOVE, changes nothing.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Casting truncates to whole pixels, e.g. 12.7 becomes 12.
			pressChildAt((int) event.getX(), (int) event.getY());
		}
		// Only the current press is cleared on release; the last pressed view and its position
		// stay for onSingleTapUp in the click and select handlers.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (mViewPressed != null) {
				// The view is unpressed before the reference is dropped, since nothing could reach
				// it to reset it afterwards.
				mViewPressed.setPressed(false);
				mViewPressed = null;
				mPressedItemPosition = -1;
			}
		}
	}

	private void pressChildAt(int x, int y) {
		// Releases the old press first so that two children are never shown pressed at once.
		if (mViewPressed != null) {
			mViewPressed.setPressed(false);
		}
		mViewPressed = null;
		// A miss sets both views to null but leaves both positions unchanged, so
		// getPressedItemPosition may still return an old position.
		mViewPressedLast = mViewPressed = getFirstChildHit(x, y);
		if (mViewPressed != null) {
			mViewPressed.setPressed(true);
			// Both positions take the view id, the same value the getters later compare against.
			mPressedLastItemPosition = mPressedItemPosition = mViewPressed.getId();
		}
	}


	/**
	 * Forgets the pressed and the last pressed child, e.g. when the items change.
	 */
	public void clear() {
		// The view is unpressed before being forgotten, so no child is left shown pressed.
		if (mViewPressed != null) {
			mViewPressed.setPressed(false);
		}
		mViewPressed = null;
		mViewPressedLast = null;
		mPressedItemPosition = -1;
		mPressedLastItemPosition = -1;
	}
}
