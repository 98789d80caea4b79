/*
 * A vertical scroll view that holds one MVListVert list group as its only child and keeps the
 * group's visible rectangle in step with the scroll offset and view size. Each touch goes first to
 * a shared MGestureEventHandler, whose listeners include the optional pressed, selected and
 * clicked child-state handlers. The selected and clicked handlers are built on the pressed
 * handler, so turning either on turns pressed on first. A horizontal move beyond a fixed distance
 * from the touch-down point passes the gesture to a drag-start listener and cancels scrolling.
 * Scrolling to an item treats child view ids as item positions.
 */
package de.brilaro.lib.modview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import de.brilaro.lib.modview.MGestureEventHandler;
import de.brilaro.lib.modview.MVListVert;
import de.brilaro.lib.modview.ModularViewGroup;
import de.brilaro.lib.modview.modlay.MLListVert;
import de.brilaro.lib.modview.modlay.ModularLayout;
import de.brilaro.lib.modview.modstate.MCSHClicked;
import de.brilaro.lib.modview.modstate.MCSHPressed;
import de.brilaro.lib.modview.modstate.MCSHSelected;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.lib.widget.ViewHelper;

public class MVW_ScrollListVert extends ScrollView implements
		MVW_BasicScrollList, DnDDragStartable {
	/**
	 * The single content group; init adds its view group as this scroll view's child.
	 */
	private MVListVert mMVG;

	private MCSHPressed mPressedHandler = null;
	private MCSHSelected mSelectedHandler = null;
	private MCSHClicked mClickedHandler = null;

	private OnTouchListener mOnTouchListener;
	private MGestureEventHandler mGestureEventHandler;

	private boolean mIsDragging = false;
	/**
	 * Horizontal drag threshold in pixels, 80 dip.
	 */
	private int mDragDistance;

	/**
	 * X of the last ACTION_DOWN; the drag distance is measured from it.
	 */
	private float mTouchDownX;

	private DnDOnDragStartListener mDragStartListener;

	public MVW_ScrollListVert(Context context) {
		super(context);
		init();
	}

	public MVW_ScrollListVert(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MVW_ScrollListVert(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressWarnings("deprecation")
	public void init() {
		mDragDistance = ViewHelper.dipToPix(getContext(), 80);
		mGestureEventHandler = new MGestureEventHandler();
		mMVG = new MVListVert(getContext());
		// ScrollView takes one direct child, so the list's view group is that child.
		addView(mMVG.getViewGroup());
	}

	/**
	 * The same params object goes to the list group before this view applies it.
	 */
	public void setLayoutParams(FrameLayout.LayoutParams params) {
		mMVG.setLayoutParams(params);
		super.setLayoutParams(params);
	}

	@Override
	public void setPaddingBetweenChildreen(int padding) {
		mMVG.setPaddingBetweenChildreen(padding);
	}

	@Override
	public ModularViewGroup getModview() {
		return mMVG;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The rect is in content coordinates: scroll offset plus size, so scrollY 300 and height
		// 500 give top 300 and bottom 800.
		int l = getScrollX();
		int t = getScrollY();
		mMVG.setViewRect(l, t, l + w, t + h, 1f);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Only a real change of offset updates the list's rect, using the same rule as
		// onSizeChanged.
		if (l != oldl || t != oldt) {
			mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1f);
		}
	}

	public void setGravity(int gravity) {
		mMVG.setGravity(gravity);
	}

	@Override
	public void setEnabled(boolean enabled) {
		mMVG.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (!isEnabled()) {
			// A disabled view returns false without passing the event to the gesture handler.
			return handled;
		}
		// The gesture handler sees every event, including those a drag later swallows.
		handled |= mGestureEventHandler.onTouchEvent(ev);

		if (mOnTouchListener != null) {
			// The listener's return value is ignored, so it only observes.
			mOnTouchListener.onTouch(this, ev);
		}

		final int action = ev.getAction();

		// Up and cancel end any drag and also go straight to the list's view group, so its
		// children see the gesture end.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mIsDragging = false;
			mMVG.getViewGroup().dispatchTouchEvent(ev);
		} else {
			if (mIsDragging) {
				// Once dragging, move events are consumed here and never reach ScrollView.
				handled = true;
			} else {
				if (action == MotionEvent.ACTION_DOWN) {
					// A down event yields dx 0, so it never starts a drag itself.
					mTouchDownX = ev.getX();
				}
				// a horizontal move beyond mDragDistance turns the gesture into a drag
				final float dx = Math.abs(mTouchDownX - ev.getX());
				if (dx > mDragDistance) {
					if (!mIsDragging) {
						if (mDragStartListener != null) {
							mDragStartListener.startAsDrag(ev);
						}
						// The action is rewritten in place to a cancel so ScrollView drops its own
						// scroll tracking.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(ev);
					}
					mIsDragging = true;
					handled = true;
				}
			}
		}

		// From the event that started a drag until up or cancel, ScrollView gets nothing; on up
		// the flag is already cleared, so it sees the up.
		if (!mIsDragging) {
			handled |= super.onTouchEvent(ev);
		}
		return handled;
	}

	@Override
	public void setChildrenPressable(boolean v) {
		if (v) {
			if (mPressedHandler == null) {
				mPressedHandler = new MCSHPressed(mMVG);
				mMVG.addChildrenStateHandler(mPressedHandler);
				mGestureEventHandler.registerGestureListener(mPressedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mPressedHandler);
			mGestureEventHandler.unregisterGestureListener(mPressedHandler);
			mPressedHandler = null;
		}
	}

	@Override
	public void setChildrenSelectable(boolean v) {
		// The selected handler wraps the pressed one, so pressed is enabled first, even when v is
		// false.
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (v) {
			if (mSelectedHandler == null) {
				mSelectedHandler = new MCSHSelected(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mSelectedHandler);
				mGestureEventHandler.registerGestureListener(mSelectedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mSelectedHandler);
			mGestureEventHandler.unregisterGestureListener(mSelectedHandler);
			mSelectedHandler = null;
		}
	}

	@Override
	public void setChildrenClickable(boolean v) {
		// The clicked handler also wraps the pressed one, so pressed is enabled first.
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (v) {
			if (mClickedHandler == null) {
				mClickedHandler = new MCSHClicked(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mClickedHandler);
				mGestureEventHandler.registerGestureListener(mClickedHandler);
			}

		} else {
			mMVG.removeChildrenStateHandler(mClickedHandler);
			mGestureEventHandler.unregisterGestureListener(mClickedHandler);
			mClickedHandler = null;
		}
	}

	@Override
	public View getPressedView() {
		// Reading the pressed view turns press tracking on as a side effect.
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler.getPressedView();
	}

	@Override
	public int getPressedPositionItem() {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler.getPressedItemPosition();
	}

	public View getSelectedView() {
		if (mSelectedHandler == null) {
			// Reading the selection turns selection and press tracking on if they are off.
			setChildrenSelectable(true);
		}
		return mSelectedHandler.getSelectedView();
	}

	@Override
	public int getSelectedPositionItem() {
		if (mSelectedHandler == null) {
			setChildrenSelectable(true);
		}
		return mSelectedHandler.getSelectedItemPosition();
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		// Kept here instead of in View's listener slot, so only onTouchEvent calls it.
		mOnTouchListener = l;
	}

	@Override
	public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener) {
		mDragStartListener = dndStartListener;
	}

	@Override
	public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener) {
		// Clears only when the same instance is passed.
		if (dndStartListener == mDragStartListener) {
			mDragStartListener = null;
		}
	}

	@Override
	public MCSHPressed getPressedHandler() {
		return mPressedHandler;
	}

	@Override
	public MCSHSelected getSelectedHandler() {
		return mSelectedHandler;
	}

	@Override
	public MCSHClicked getClickedHandler() {
		return mClickedHandler;
	}

	@Override
	public void registerGestureListener(GestureDetector.OnGestureListener l) {
		mGestureEventHandler.registerGestureListener(l);

	}

	public void unregisterGestureListener(GestureDetector.OnGestureListener l) {
		mGestureEventHandler.unregisterGestureListener(l);

	}

	public void clearGestureListener() {
		mGestureEventHandler.clearGestureListener();
	}

	@Override
	public boolean scrollToItemByPosition(int position, boolean smooth) {
		int t;
		// Child ids are item positions; a laid-out child gives an exact top.
		View v = mMVG.findViewById(position);
		if (v != null) {
			// Centres the item: top 1000, height 100 and view height 600 give 1000 - 300 + 50 =
			// 750.
			t = v.getTop() - getMeasuredHeight() / 2 + v.getMeasuredHeight() / 2;
		} else {
			// Items without a view use the cached heights of the current layout, cast to
			// MLListVert: heights before the item summing to 900, item height 100, view height 600
			// and padding 10 give 660.
			ModularLayout<?> ml = mMVG.getLayoutCurrent();
			MLListVert lv = (MLListVert) ml;
			t = lv.getCachedHeightOfChildren(0, position) - getMeasuredHeight() / 2
					+ lv.getCachedHeightOfChildren(position, position + 1) / 2 + lv.getPadding();
		}

		if (smooth) {
			smoothScrollTo(0, t);
		} else {
			scrollTo(0, t);
		}
		// Returns true in every case.
		return true;
	}

	@Override
	public View getThis() {
		return this;
	}
}
