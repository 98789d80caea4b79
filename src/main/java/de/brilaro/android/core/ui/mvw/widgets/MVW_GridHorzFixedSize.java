/*
 * A horizontally scrolling grid that wraps an MVGridHorzFixedSize view group in a vertically
 * centering ViewCenter and makes that wrapper the scroll view's only child. Size and scroll
 * changes are passed to the view group as its visible rectangle, and pending scroll requests are
 * applied from its layout callback. Each touch event first goes to a gesture handler that feeds
 * the per-child state handlers (pressed, selected, clicked and the like). Events are then
 * forwarded to the children, shifted into content coordinates, until a large vertical move hands
 * the gesture to a drag-start listener. The pressed handler is created before any other state
 * handler, because they are all built on top of it.
 */
package de.brilaro.android.core.ui.mvw.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVGridHorzFixedSize;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

public class MVW_GridHorzFixedSize extends HorizontalScrollView implements MVW_BasicScrollList,
		 DnDDragStartable {

	/**
	 * Receives every touch event that reaches onTouchEvent; state handlers and extra listeners
	 * register their gesture callbacks here.
	 */
	private MGestureEventHandler mGestureEventHandler;
	/**
	 * Vertical travel in pixels beyond which a move turns into a drag; init sets it to 80 dip,
	 * converted by UIProperties.dipToPix.
	 */
	private int mDragDistance;
	/**
	 * The content view group, which owns the adapter, layout, padding and child state; most public
	 * methods here only forward to it.
	 */
	private MVGridHorzFixedSize mMVG;
	/**
	 * Shared base for the selected, multi-selected, clicked, double-clicked and long-pressed
	 * handlers, which are all constructed from it.
	 */
	private MCSHPressed mPressedHandler = null ;
	private MCSHSelected mSelectedHandler = null ;
	private MCSHMultiSelected mMultiSelectedHandler = null ;
	private MCSHClicked mClickedHandler = null;
	private MCSHDoubleClicked mDoubleClickedHandler = null;
	private MCSHLongPressed mLongPressedHandler = null;
	/**
	 * Stored here instead of being handed to the View superclass, so it is only invoked from
	 * onTouchEvent, after the gesture handler has seen the event.
	 */
	private android.view.View.OnTouchListener mOnTouchListener;
	/**
	 * Flag whereas we are currently being dragged
	 */
	private boolean mIsDragging = false;
	/**
	 * Whether {@link MotionEvent#ACTION_DOWN} events are still forwarded to
	 * the children when the original {@link #onInterceptTouchEvent(MotionEvent)}
	 * (that of {@link HorizontalScrollView}) intercepts them.
	 */
	private boolean mDispatchTochDownEventsWhileIntercepting = true;

	/**
	 * A single slot: registering a new listener replaces the previous one.
	 */
	private DnDOnDragStartListener mDragStartListener;
	/**
	 * Down position in this view's coordinates, taken on ACTION_DOWN and compared against later
	 * moves by shouldStartDrag.
	 */
	private float mTouchDownX;
	private float mTouchDownY;
    private boolean mInterceptForwardTouchEvents = false;
    private int mGravity;

	public MVW_GridHorzFixedSize(Context context) {
		super(context);
        init();

	}

	public MVW_GridHorzFixedSize(Context context, AttributeSet attrs) {
		super(context, attrs);
        init();
	}

	public MVW_GridHorzFixedSize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init();
	}

    /**
     * The gesture handler and the content group must exist before the wrapper is added, and the
     * listeners below refer to both.
     */
    private final void init() {
        mDragDistance = UIProperties.dipToPix(80f);
        mGestureEventHandler = new MGestureEventHandler(getContext());
        mMVG = new MVGridHorzFixedSize(getContext());

        ViewCenter viewCenter = new ViewCenter(mMVG.getViewGroup());

        // HorizontalScrollView accepts only one direct child, so the centering wrapper holds the
        // content group instead of the group itself.
        addView(viewCenter);
        // When the content group clears, the state handlers are reset so that no pressed or
        // selected state points at a child that is gone.
        mMVG.setOnClearListener(new MVBasic.OnClearListener() {
            @Override
            public void onClear() {
                clearStateHandler();
            }
        });

		// A pending target from scrollToNextOnLayout is applied once, right after the content has
		// its new size, and then dropped so that later layouts do not scroll again.
		mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {

			@Override
			public void onLayout() {
				if(mScrollToInLayout != null){
					scrollTo( mScrollToInLayout.x, mScrollToInLayout.y);
					mScrollToInLayout = null;
				}
			}
		});
    }

	public void setDesiredSize(int width, int height) {
		mMVG.setDesiredSize(width, height);
	}

	public void setDesiredRowsCountAndColumnWidth(int rowCount, int columnWidth) {
		mMVG.setDesiredRowsCountAndColumnWidth(rowCount, columnWidth);
	}

	public void setDesiredRowsCountAndAspectRatio(int rowCount, float columnRatio) {
		mMVG.setDesiredRowsCountAndAspectRatio(rowCount, columnRatio);
	}

	public void setDesiredRowHeightAndAspectRatio(int rowHeight, float columnRatio) {
		mMVG.setDesiredRowHeightAndAspectRatio(rowHeight, columnRatio);
	}

	public void setLayoutParams(FrameLayout.LayoutParams params) {
		// The same params go to the content group and to this view, so both start from one size
		// request.
		mMVG.setLayoutParams(params);
		super.setLayoutParams(params);
	}

	@Override
	public void setPaddingBetweenChildreen(int paddingBetweenChildreen) {
		mMVG.setPaddingBetweenChildren(paddingBetweenChildreen);
	}

	@Override
	public int getPaddingBetweenChildren() {
		return mMVG.getPaddingBetweenChildren();
	}

	@Override
	public ModularViewGroup getModview() {
		return mMVG;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The visible rectangle is given in content coordinates: with scrollX 300 and a new width
		// 400 it spans 300 to 700.
		final int scrollX = getScrollX();
		final int scrollY = getScrollY();
		mMVG.setViewRect(scrollX, scrollY, scrollX + w, scrollY + h, 1f);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Calls that do not move the view leave the visible rectangle unchanged.
		if (l != oldl || t != oldt) {
			mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1f);
		}
	}

	@Override
	public void setGravity(int gravity) {
		mGravity = gravity;
        mMVG.setGravity(gravity);
	}

    @Override
    public int getGravity() {
        return mGravity;
    }

	@Override
	public void setEnabled(boolean enabled) {
		mMVG.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false while disabled or hidden leaves the event to the parent, and neither the
		// gesture handler nor the listener sees it.
		if (!isEnabled() || getVisibility() != View.VISIBLE) {
			return false;
		}

        mGestureEventHandler.onTouchEvent(ev);
		if (mOnTouchListener != null) {
			mOnTouchListener.onTouch(this, ev);
		}

		int action = ev.getAction();
		// Up and cancel always end any drag and are always passed to the children, so their
		// pressed state is released even after a drag has taken over.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			mIsDragging = false;
			mMVG.getViewGroup().dispatchTouchEvent(ev);

		} else if (!mIsDragging) {
			if (action == MotionEvent.ACTION_DOWN) {
				mTouchDownX = ev.getX();
				mTouchDownY = ev.getY();
                onTouchDown(ev);
			} else if (shouldStartDrag(ev)) {
				if (!mIsDragging) {
					if (mDragStartListener != null) {
						mDragStartListener.startAsDrag(ev);
					}
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
				}
				// From here until up or cancel, moves are neither forwarded to the children nor
				// passed to the superclass.
				mIsDragging = true;
			} else if (action == MotionEvent.ACTION_MOVE) {
                float x = ev.getX();
                float y = ev.getY();
                // Converts to content coordinates: touch x 50 with scrollX 200 and group left 0
                // gives 250, and y loses the group's vertical centering offset.
                ev.setLocation(x - mMVG.getViewGroup().getLeft() + getScrollX(), y - mMVG.getViewGroup().getTop());
                mMVG.getViewGroup().dispatchTouchEvent(ev);
                // The original location is restored because the same event still goes to
                // super.onTouchEvent below.
                ev.setLocation(x, y);
			}
		}

        // The scroll view itself only scrolls while no drag is in progress.
		if (!mIsDragging) {
			super.onTouchEvent(ev);
		}
		// Every event is consumed while the view is enabled and visible, so the rest of the
		// gesture keeps arriving here.
		return true;
	}

	/**
	 * Forwards intercepted down events to the children, translated into their coordinates.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final boolean intercept = super.onInterceptTouchEvent(ev);
		if (mDispatchTochDownEventsWhileIntercepting && intercept && ev.getAction() == MotionEvent.ACTION_DOWN) {
			float x = ev.getX();
			float y = ev.getY();
			// The same translation as for forwarded moves; the event is restored before being
			// returned to the intercept logic.
			ev.setLocation(x - mMVG.getViewGroup().getLeft() + getScrollX(), y - mMVG.getViewGroup().getTop());
			mMVG.getViewGroup().dispatchTouchEvent(ev);
			ev.setLocation(x, y);
		}
		return intercept;

	}

	@Override
	public void setChildrenPressable(boolean enabled) {
		// Enabling twice keeps the existing handler; disabling detaches it from the group and from
		// the gesture handler, then drops it.
		if (enabled) {
			if (mPressedHandler == null) {
				mPressedHandler = new MCSHPressed( mMVG );
				mMVG.addChildrenStateHandler(mPressedHandler);
				mGestureEventHandler.registerGestureListener( mPressedHandler );
			}

		} else {
			mMVG.removeChildrenStateHandler( mPressedHandler);
			mGestureEventHandler.unregisterGestureListener( mPressedHandler);
			mPressedHandler = null;
		}
	}

	@Override
	public void setChildrenSelectable(boolean enabled) {
		// The pressed handler is ensured even when this call disables selection, because the
		// selected handler is built on it.
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (enabled) {
			if (mSelectedHandler == null) {
				mSelectedHandler = new MCSHSelected( mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mSelectedHandler);
				mGestureEventHandler.registerGestureListener( mSelectedHandler);
			}

		} else {
			mMVG.removeChildrenStateHandler( mSelectedHandler);
			mGestureEventHandler.unregisterGestureListener( mSelectedHandler);
			mSelectedHandler = null;
		}
	}

	@Override
	public void setChildrenMultiSelectable(boolean enabled) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (enabled) {
			if (mMultiSelectedHandler == null) {
				mMultiSelectedHandler = new MCSHMultiSelected( mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mMultiSelectedHandler);
				mGestureEventHandler.registerGestureListener( mMultiSelectedHandler);
			}

		} else {
			mMVG.removeChildrenStateHandler( mMultiSelectedHandler);
			mGestureEventHandler.unregisterGestureListener( mMultiSelectedHandler);
			mMultiSelectedHandler = null;
		}
	}

	@Override
	public boolean isChildrenMultiSelectableEnabled() {
		return mMultiSelectedHandler != null;
	}

	@Override
	public void setChildrenClickable(boolean enabled) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (enabled) {
			if (mClickedHandler == null) {
				mClickedHandler = new MCSHClicked( mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mClickedHandler);
				mGestureEventHandler.registerGestureListener( mClickedHandler);
			}

		} else {
			mMVG.removeChildrenStateHandler( mClickedHandler);
			mGestureEventHandler.unregisterGestureListener( mClickedHandler);
			mClickedHandler = null;
		}

	}

	@Override
	public void setChildrenDoubleClickable(boolean enabled) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (enabled) {
			if (mDoubleClickedHandler == null) {
				// Built only from the pressed handler, and registered as a double-tap listener
				// rather than as a gesture listener.
				mDoubleClickedHandler = new MCSHDoubleClicked( mPressedHandler);
				mMVG.addChildrenStateHandler(mDoubleClickedHandler);
				mGestureEventHandler.registerDoubleTabListener( mDoubleClickedHandler );
			}

		} else {
			mMVG.removeChildrenStateHandler( mDoubleClickedHandler);
			mGestureEventHandler.unregisterDoubleTabListener( mDoubleClickedHandler );
			mDoubleClickedHandler = null;
		}

	}

	@Override
	public void setChildrenLongPressable(boolean enabled) {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		if (enabled) {
			if (mLongPressedHandler == null) {
				mLongPressedHandler = new MCSHLongPressed( mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mLongPressedHandler);
				mGestureEventHandler.registerGestureListener( mLongPressedHandler);
			}

		} else {
			mMVG.removeChildrenStateHandler( mLongPressedHandler);
			mGestureEventHandler.unregisterGestureListener( mLongPressedHandler);
			mLongPressedHandler = null;
		}

	}

	@Override
	public View getPressedView() {
		// Calling this getter has a side effect: it switches pressable children on if they were
		// off, so the handler is never null here.
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler.getPressedView();
	}

	@Override
	public View getLastPressedView() {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler.getLastPressedView();
	}

	@Override
	public int getPressedPositionItem() {
		if (mPressedHandler == null) {
			setChildrenPressable(true);
		}
		return mPressedHandler.getPressedItemPosition();
	}

	@Override
	public View getSelectedView() {
		// Likewise this enables selection, and with it pressing, on first use.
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
		return mSelectedHandler.getSelectedItemPosition();
	}

	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener onTouchListener) {
		mOnTouchListener = onTouchListener;
	}

	@Override
	public void registerOnDragStartListener(DnDOnDragStartListener dragStartListener) {
		mDragStartListener = dragStartListener;
	}

	@Override
	public void unRegisterOnDragStartListener(DnDOnDragStartListener dragStartListener) {
		// Only the listener currently registered is removed; passing any other instance changes
		// nothing.
		if (dragStartListener == mDragStartListener) {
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
	public MCSHMultiSelected getMultiSelectedHandler() {
		return mMultiSelectedHandler;
	}

	@Override
	public MCSHClicked getClickedHandler() {
		return mClickedHandler;
	}

	@Override
	public MCSHDoubleClicked getDoubleClickedHandler() {
		return mDoubleClickedHandler;
	}

	@Override
	public MCSHLongPressed getLongPressedHandler() {
		return mLongPressedHandler;
	}

	@Override
	public void registerGestureListener(GestureDetector.OnGestureListener gestureListener) {
		mGestureEventHandler.registerGestureListener(gestureListener);
	}

	public void unregisterGestureListener(GestureDetector.OnGestureListener gestureListener) {
		mGestureEventHandler.unregisterGestureListener(gestureListener);
	}

	public void clearGestureListener() {
		mGestureEventHandler.clearListener();
	}

	/**
	 * Used to position the element to the middle if possible.
	 */
	@Override
	public boolean scrollToItemByPosition(int position, boolean smoothScroll) {
		// The item position is used as the view id for the lookup in the content group.
		View v = mMVG.findViewById(position);

		int x = 0;
		if (v != null) {
			// Centers the child horizontally: left 300, view width 400 and child width 100 give 300
			// - 200 + 50 = 150.
			x = v.getLeft() - getMeasuredWidth() / 2 + v.getMeasuredWidth() / 2;
		} else {
			// Without a laid-out child the offset comes from cached widths; this is only possible
			// while the current layout is an MLListHorz, otherwise nothing is scrolled.
			final Object layout = mMVG.getLayoutCurrent();
			if (!(layout instanceof MLListHorz)) {
				return false;
			}
			final MLListHorz layoutCurrent = (MLListHorz) layout;
			// Example: three children of cached width 100 before position 3, a 100-wide target and
			// a 400-wide view give 300 - 200 + 50 = 150, plus the layout's inner padding.
			int width = layoutCurrent.getCachedWidthOfChildren(0, position);
			int centeredX = width - getMeasuredWidth() / 2 + layoutCurrent.getCachedWidthOfChildren(position, position + 1) / 2;
			x = centeredX + layoutCurrent.getPaddingInner();

		}

		// Only the horizontal offset is used; this view does not scroll vertically.
		if (smoothScroll) {
			// Only the x offset is passed here.
			smoothScrollTo(x, 0);
		} else {
			scrollTo(x, 0);
		}
		return true;
	}

	@Override
	public Adapter getAdapter() {
		return mMVG.getAdapter();
	}

	@Override
	public void setAdapter(android.widget.Adapter adapter) {
		mMVG.setAdapter(adapter);
		invalidate();

	}

	@Override
	public void setOnNewAdapterListener(
			de.brilaro.android.core.ui.mvw.MVBasic.OnNewAdapterListener onNewAdapterListener) {
		mMVG.setOnNewAdapterListener(onNewAdapterListener);

	}

	/**
	 * Subclasses may change the drag threshold after construction; it is read on every move
	 * through shouldStartDrag.
	 */
	protected void setDragDistance(int dragDistance) {
		mDragDistance = dragDistance;
	}

	protected int getDragDistance() {
		return mDragDistance;
	}

	protected float getTouchDownX() {
		return mTouchDownX;
	}

	protected float getTouchDownY() {
		return mTouchDownY;
	}

	protected boolean shouldStartDrag(MotionEvent ev) {
		// A drag starts once the finger leaves the top edge or moves vertically past the
		// threshold: a down at y 100 and a move to y 300 with a threshold of 160 give 200 > 160.
		return ev.getY() < 0 || Math.abs(mTouchDownY - ev.getY()) > mDragDistance;

	}
	/**
	 * Do any special action on touching down
	 *
	 * @param ev
	 */
	protected void onTouchDown(MotionEvent ev) {

	}
	/**
	 * @return <code>true</code> to delay childs pressed state
	 */
	public boolean shouldDelayChildPressedState() {
		return false;
	}
	private void clearStateHandler() {
		// Only handlers that exist are cleared; the multi-selected and long-pressed handlers are
		// left as they are.
		if (mPressedHandler != null) {
			mPressedHandler.clear();
		}
		if (mSelectedHandler != null) {
			mSelectedHandler.clear();
		}
		if (mClickedHandler != null) {
			mClickedHandler.clear();
		}
		if (mDoubleClickedHandler != null) {
			mDoubleClickedHandler.clear();
		}
	}

	@Override
	public void scrollToEnd() {
		// Asks for the full content width; HorizontalScrollView.scrollTo clamps this to the
		// largest offset the child allows.
		scrollTo(mMVG.getMeasuredWidth(), 0);
	}

	@Override
	public void scrollToEndSmoothly() {
		// The smooth variants use the platform's fullScroll, which animates to the edge.
		fullScroll(View.FOCUS_RIGHT);
	}

	public void scrollToStartSmoothly(){
		fullScroll(View.FOCUS_LEFT);
	}

	@Override
	public void scrollToStart() {
		scrollTo(0, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mFixedBackground != null) {

			int height = getMeasuredWidth();
			int offset = getScrollX() % mFixedBackground.getIntrinsicWidth();

			mFixedBackground.setBounds(offset, 0, getScrollX() + offset,
					getMeasuredHeight());

			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(0, height - offset);
			mFixedBackground.draw(canvas);

			canvas.restore();
		}
		super.onDraw(canvas);

	}

	private Drawable mFixedBackground;

	@Override
	public void setFixedBackground(Drawable drawable) {
		// Without this a ViewGroup normally skips onDraw, and the fixed background would never be
		// painted.
		setWillNotDraw(false);
		mFixedBackground = drawable;
	}

	@Override
	public Drawable getFixedBackground() {
		return mFixedBackground;
	}

	@Override
	public void setPaddingLayout(int left, int top, int right,
			int bottom) {
		// Padding goes on the inner content group, so it scrolls along with the children instead
		// of staying fixed on the scroll view.
		getModview().getViewGroup().setPadding(left, top, right, bottom);
	}

	private Point mScrollToInLayout;

	@Override
	public void scrollToNextOnLayout(int x, int y) {
		// A later call before the next layout overwrites the earlier target.
		mScrollToInLayout = new Point(x,y);

	}

	@Override
	public void setInterceptForwardTouchEvents(boolean b) {
		mInterceptForwardTouchEvents = b;
	}

	@Override
	public boolean isInterceptForwardTouchEvents() {
		return mInterceptForwardTouchEvents;
	}

	@Override
	public int getPaddingLayoutLeft() {
		return getModview().getViewGroup().getPaddingLeft();
	}

	@Override
	public int getPaddingLayoutTop() {
		return getModview().getViewGroup().getPaddingTop();
	}

	@Override
	public int getPaddingLayoutRight() {
		return getModview().getViewGroup().getPaddingRight();
	}

	@Override
	public int getPaddingLayoutBottom() {
		return getModview().getViewGroup().getPaddingBottom();
	}

	@Override
	public View getThis() {
		return this;
	}

	/**
	 * A centering vertical view group.
	 *
	 */
	private class ViewCenter extends ViewGroup {

		private final View mViewContent;

		/**
		 * The wrapper's only child is the content view, and it is added at construction.
		 */
		public ViewCenter(View viewContent) {
			super(viewContent.getContext());
			mViewContent = viewContent;
			addView(viewContent);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Centers the content vertically: a 600-tall wrapper and 400-tall content give y = 300
			// - 200 = 100.
			int y = getMeasuredHeight() / 2 - mViewContent.getMeasuredHeight() / 2;
			mViewContent.layout(0, y, mViewContent.getMeasuredWidth(),
					mViewContent.getMeasuredHeight() + y);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height;
			int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
			int hmode = MeasureSpec.getMode(heightMeasureSpec);
			// The content is measured with the wrapper's own specs, so its measured width becomes
			// the width of the scrollable area.
			mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
			// An exact height fills the parent, which lets onLayout center smaller content; any
			// other mode shrinks the wrapper to the content's height.
			if (hmode == MeasureSpec.EXACTLY) {
				height = parentHeight;
			} else {
				height = mViewContent.getMeasuredHeight();
			}

			setMeasuredDimension(mViewContent.getMeasuredWidth(), height);
		}

	}
}
