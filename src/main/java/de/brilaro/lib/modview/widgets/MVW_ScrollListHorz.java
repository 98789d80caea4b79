/*
 * Horizontal scroll view hosting one MVListHorz. It keeps that group's view rectangle matched to
 * the scroll offset and size. Touches go to a gesture handler that feeds the optional pressed,
 * selected and clicked handlers. A vertical move past about 80 dp from touch-down becomes a drag:
 * the drag-start listener is told and horizontal scrolling is cancelled until the touch ends.
 */
package de.brilaro.lib.modview.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import de.brilaro.lib.modview.MGestureEventHandler;
import de.brilaro.lib.modview.MVListHorz;
import de.brilaro.lib.modview.ModularViewGroup;
import de.brilaro.lib.modview.modlay.MLListHorz;
import de.brilaro.lib.modview.modlay.ModularLayout;
import de.brilaro.lib.modview.modstate.MCSHClicked;
import de.brilaro.lib.modview.modstate.MCSHPressed;
import de.brilaro.lib.modview.modstate.MCSHSelected;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.lib.widget.ViewHelper;

public class MVW_ScrollListHorz extends HorizontalScrollView implements MVW_BasicScrollList, DnDDragStartable {
	private MVListHorz mMVG;
	private MCSHPressed mPressedHandler = null;
	private MCSHSelected mSelectedHandler = null;
	private MCSHClicked mClickedHandler = null;
	private OnTouchListener mOnTouchListener;
	private MGestureEventHandler mGestureEventHandler;
	private DnDOnDragStartListener mDragStartListener;
	/**
	 * Y of the last ACTION_DOWN, compared with each later move.
	 */
	private float mTouchDownY;
	private int mDragDistance;
	/**
	 * True from crossing the drag threshold until UP or CANCEL; while set, the scroll view's own
	 * touch handling is skipped.
	 */
	private boolean mIsDragging = false;

	public MVW_ScrollListHorz(Context context) {
		super(context);
		init();

	}

	public MVW_ScrollListHorz(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MVW_ScrollListHorz(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called by every constructor; the modular group becomes the scroll view's single direct
	 * child.
	 */
	public void init() {
		mDragDistance = ViewHelper.dipToPix(getContext(), 80);
		mGestureEventHandler = new MGestureEventHandler();
		mMVG = new MVListHorz(getContext());
		addView(mMVG.getViewGroup());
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
		// The rectangle is the viewport in content coordinates, e.g. scrolled to 300 with width
		// 480 gives 300 to 780.
		int l = getScrollX();
		int t = getScrollY();
		mMVG.setViewRect(l, t, l + w, t + h, 1);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (l != oldl || t != oldt) {
			mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1);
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
		boolean handled;
		// A disabled view feeds nothing to gestures, listeners or scrolling and consumes nothing.
		if (!isEnabled()) {
			handled = false;
		} else {
			handled = mGestureEventHandler.onTouchEvent(ev);
			if (mOnTouchListener != null) {
				// setOnTouchListener keeps the listener here rather than in the superclass, so
				// this is the only call, and its result does not affect handled.
				mOnTouchListener.onTouch(this, ev);
			}
			int action = ev.getAction();
			// The end of the touch goes straight to the inner view group, and with mIsDragging
			// cleared the scroll view also receives it below.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mIsDragging = false;
				mMVG.getViewGroup().dispatchTouchEvent(ev);
			} else if (mIsDragging) {
				handled = true;
			} else {
				if (action == MotionEvent.ACTION_DOWN) {
					mTouchDownY = ev.getY();
				}
				// Example: with a 160 px threshold, a down at y 100 and a move at y 270 differ by
				// 170, which starts a drag.
				if (Math.abs(mTouchDownY - ev.getY()) > mDragDistance) {
					if (!mIsDragging) {
						if (mDragStartListener != null) {
							mDragStartListener.startAsDrag(ev);
						}
						// The same event object is rewritten to CANCEL so the scroll view stops
						// tracking the gesture.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(ev);
					}
					mIsDragging = true;
					handled = true;
				}
			}
			if (!mIsDragging) {
				// The event counts as handled if either the gesture handler or the scroll view
				// took it.
				handled |= super.onTouchEvent(ev);
			}
		}
		return handled;
	}

	@Override
	public void setChildrenPressable(boolean pressable) {
		if (pressable) {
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
	public void setChildrenSelectable(boolean selectable) {
		// Selected state reads the last pressed view, so pressed is switched on first, even when
		// disabling selection.
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (selectable) {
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
	public void setChildrenClickable(boolean clickable) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (clickable) {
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
		// These getters enable their handler on first use, so reading state attaches handlers.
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
			setChildrenSelectable(true);
		}
		return mSelectedHandler.getSelectedView();
	}

	@Override
	public int getSelectedPositionItem() {
		if (mSelectedHandler == null) {
			setChildrenSelectable(true);
		}
		// Before any selection this is 0, the handler's default field value.
		return mSelectedHandler.getSelectedItemPosition();
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		mOnTouchListener = l;
	}

	@Override
	public void registerOnDragStartListener(DnDOnDragStartListener dndStartListener) {
		// Only one drag-start listener is kept; registering replaces the previous one.
		mDragStartListener = dndStartListener;

	}

	@Override
	public void unRegisterOnDragStartListener(DnDOnDragStartListener dndStartListener) {
		// Only the currently registered instance can be removed.
		if (dndStartListener == mDragStartListener) {
			mDragStartListener = null;
		}

	}

	@Override
	public MCSHPressed getPressedHandler() {
		// Unlike the state getters, these return null until the matching setter has enabled the
		// handler.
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

		View v = mMVG.findViewById(position);
		int l;
		if (v != null) {
			// Centres the child: for left 1000, width 200 and viewport 480, 1000 - 240 + 100 =
			// 860.
			l = v.getLeft() - getMeasuredWidth() / 2 + v.getMeasuredWidth() / 2;
		} else {
			// TODO extract into ModularViewGroup for all ML's possible
			ModularLayout<?> ml = mMVG.getLayoutCurrent();
			// With no view present for the position, the offset comes from cached widths; this
			// requires the current layout to be an MLListHorz.
			MLListHorz lv = (MLListHorz) ml;
			// Widths of the items before the position, minus half the viewport, plus half the
			// item's own width and the layout padding.
			l = lv.getCachedWidthOfChildren(0, position) - getMeasuredWidth() / 2 + lv.getCachedWidthOfChildren(position, position + 1) / 2 + lv.getPadding();
		}
		if (smooth) {
			smoothScrollTo(l, 0);
		} else {
			scrollTo(l, 0);
		}
		// Returns true whether the offset came from a view or from cached widths.
		return true;
	}

	@Override
	public View getThis() {
		return this;
	}

}
