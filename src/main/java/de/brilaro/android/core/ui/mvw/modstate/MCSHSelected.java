/*
 * Keeps at most one selected child of the view group, identified by view id, and fires
 * selection-change events. A single tap selects the child that MCSHPressed last recorded, and
 * selectByPositionItem selects one from code. restoreState must be applied to each child when it
 * is rebound, so the selected flag follows the position rather than the recycled view. The cached
 * view is trusted only while its id still equals the stored position.
 */
package de.brilaro.android.core.ui.mvw.modstate;

import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.mvw.ModularViewGroup;

import java.util.ArrayList;

public class MCSHSelected extends MCSHBasic {
	private View mSelectedView;
	/**
	 * The position is what counts; mSelectedView only caches the view showing it.
	 */
	private int mSelectedViewItemPosition;
	private MCSHPressed mPressedHandler;
	/**
	 * Made on the first registration; while it is null, no events are sent.
	 */
	private ArrayList<MCSHSelectedListener> mListener;

	public MCSHSelected(ModularViewGroup mvg, MCSHPressed pressedHandler) {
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
		boolean isSelected = true;
		View v = mPressedHandler.getLastPressedView();
		if (v != null) {
			// Example: position 3 is selected and the child with id 8 is tapped, so child 3 is
			// deselected, 8 is selected and listeners get (3, 8). Tapping 8 again deselects and
			// reselects it without an event.
			deselectLast();
			v.setSelected(true);
			mSelectedView = v;
			int lastItemPosition = mSelectedViewItemPosition;
			mSelectedViewItemPosition = v.getId();
			dispatchOnSelectionChanged(lastItemPosition, mSelectedViewItemPosition);
		} else {
			isSelected = false;
		}
		return isSelected;
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
	}

	/**
	 * get SelectedView
	 * 
	 * @return the last selected View or null if the selectedView is not valid
	 *         anymore (ex. because the user scroll the list)
	 */
	public View getSelectedView() {
		View result = null;
		if (mSelectedView != null) {
			// The view was rebound to another position, so the cache is dropped.
			if (mSelectedView.getId() != mSelectedViewItemPosition) {
				mSelectedView = null;
			} else {
				result = mSelectedView;
			}
		}
		return result;
	}

	/**
	 * @return position of the selected Item
	 */
	public int getSelectedItemPosition() {
		return mSelectedViewItemPosition;
	}

	@Override
	public void restoreState(View child) {
		// Example: position 5 is selected. A recycled child that now has id 5 is selected and
		// cached, while the old cached child, now showing 7, is deselected and the cache cleared.
		if (child.getId() == mSelectedViewItemPosition) {
			child.setSelected(true);
			mSelectedView = child;
		} else {
			child.setSelected(false);
			if (child == mSelectedView) {
				mSelectedView = null;
			}
		}
	}

	private final void dispatchOnSelectionChanged(int oldItemPosition, int newItemPosition) {
		if (mListener != null) {
			if (oldItemPosition != newItemPosition) {
				for (MCSHSelectedListener l : mListener) {
					l.onSelectionChanged(oldItemPosition, newItemPosition);
				}
			}
		}
	}

	public static interface MCSHSelectedListener {
		public void onSelectionChanged(int oldItemPosition, int newItemPosition);
	}

	public void registerListner(MCSHSelectedListener l) {
		if (mListener == null) {
			mListener = new ArrayList<MCSHSelected.MCSHSelectedListener>();
		}
		mListener.add(l);
	}

	public void clearListener() {
		if (mListener != null) {
			mListener.clear();
		}
	}

	/**
	 * Set this MCSHSelected to an Item by the position Number of an Item
	 * 
	 * @param positionItem position of the Item to select
	 * @return false if can't be set selected
	 */
	public boolean selectByPositionItem(int positionItem) {
		boolean result = true;
		// Reselecting the current position succeeds without change; this method never notifies
		// listeners.
		if (positionItem != mSelectedViewItemPosition) {
			View nextView = mVG.findViewById(positionItem);
			if (nextView == null) {
				result = false;
			} else {
				deselectLast();
				mSelectedViewItemPosition = positionItem;
				mSelectedView = nextView;
				mSelectedView.setSelected(true);
			}
		}
		return result;
	}

	private void deselectLast() {
		if (mSelectedViewItemPosition >= 0) {
			if (mSelectedView == null || mSelectedView.getId() != mSelectedViewItemPosition) {
				mSelectedView = mVG.findViewById(mSelectedViewItemPosition);
			}
			if (mSelectedView != null) {
				mSelectedView.setSelected(false);
			} else {
				// The selected child can't be found, so every child is deselected and none keeps a
				// stale selected flag.
				int size = mVG.getChildCount();
				for (int i = 0; i < size; i++) {
					mVG.getChildAt(i).setSelected(false);
				}
			}
		}
	}

	/**
	 * Deselects the selected child, e.g. when the items change.
	 */
	public void clear() {
		deselectLast();
		mSelectedView = null;
		mSelectedViewItemPosition = -1;
	}
}
