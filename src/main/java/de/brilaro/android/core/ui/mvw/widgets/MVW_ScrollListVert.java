/*
 * A vertical ScrollView that holds a single modular view group as its only child and tells that
 * group which part of its content is visible whenever the size or scroll offset changes. Every
 * touch first passes through a gesture handler. Child state handlers (pressed, selected,
 * multi-selected, clicked, double-clicked, long-pressed) listen to that gesture handler and are
 * created lazily, each registered with both the group and the gesture handler. A horizontal move
 * past a threshold turns the touch into a drag and hands it to a drag-start listener. It also
 * draws a background that stays fixed while content scrolls, and can defer a scroll until the
 * group's next layout.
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
import android.widget.Adapter;
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVListVert;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

public class MVW_ScrollListVert extends ScrollView implements MVW_BasicScrollList, DnDDragStartable {

    /**
     * Receives every touch event while the view is enabled and visible, before any scrolling or
     * drag logic runs.
     */
    private MGestureEventHandler mGestureEventHandler;
    /**
     * Kept here instead of being passed to View, so the listener is only notified from
     * onTouchEvent, cannot consume events, and its return value is ignored.
     */
    private View.OnTouchListener mOnTouchListener;
    private DnDOnDragStartListener mDragStartListener;

    /**
     * Content group created in init through createMVList; its view group is the ScrollView's only
     * child, and all layout, adapter and padding calls are delegated to it.
     */
    private MVBasic mMVG;
    /**
     * All state handlers stay null until their feature is enabled or their getter is first called;
     * most of them are constructed with the pressed handler.
     */
    private MCSHPressed mPressedHandler = null;
    private MCSHSelected mSelectedHandler = null;
    private MCSHMultiSelected mMultiSelectedHandler = null;
    private MCSHClicked mClickedHandler = null;
    private MCSHDoubleClicked mDoubleClickedHandler = null;
    private MCSHLongPressed mLongPressedHandler = null;
    private Drawable mFixedBackground;

    private int mGravity;
    /**
     * Touch-down position in view coordinates, recorded on ACTION_DOWN and compared against later
     * x values by shouldStartDrag.
     */
    private float mTouchDownX;
    private float mTouchDownY;
    /**
     * True from the moment the drag threshold is crossed until ACTION_UP or ACTION_CANCEL; while
     * true, events are no longer passed to the ScrollView.
     */
    private boolean mIsDragging = false;
    private int mDragDistance;
    /**
     * When true, onInterceptTouchEvent claims every event, and onTouchEvent skips drag detection
     * and forwards each event to the group.
     */
    private boolean mInterceptForwardTouchEvents = false;
    /**
     * Pending scroll target; it is applied and cleared by the group's layout listener.
     */
    private Point mScrollToInLayout;

    /**
     * MView based ScrollView. This comes with no fixed children size. If you need a fixed children
     * size you can use {@link de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListVertFixedSize}.
     * 
     * @param context
     */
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

    /**
     * Subclasses override this to supply a different group. It runs from init inside the
     * constructor, so an override cannot rely on its own class's fields being initialized yet, and
     * any field it assigns must have no explicit initializer, or that initializer would overwrite
     * it.
     */
    protected MVBasic createMVList(Context context) {
        return new MVListVert(context);
    }

    public void init() {
        // Horizontal distance, converted from density-independent units to pixels, that a finger
        // must travel from its touch-down point before a drag starts.
        mDragDistance = UIProperties.dipToPix(80.0F);
        mGestureEventHandler = new MGestureEventHandler(getContext());
        mMVG = createMVList(getContext());

        addView(mMVG.getViewGroup());
        // When the group clears, the pressed, selected and clicked state is reset so no handler
        // points at a child that no longer exists.
        mMVG.setOnClearListener(new MVBasic.OnClearListener() {
            @Override
            public void onClear() {
                clearStateHandler();
            }
        });
        mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
            @Override
            public void onLayout() {
                // Applied only after the group has laid out, because ScrollView clamps scrollTo to
                // the current content height and an earlier call would be cut short; reset to null
                // so it runs once.
                if (mScrollToInLayout != null) {
                    scrollTo(mScrollToInLayout.x, mScrollToInLayout.y);
                    mScrollToInLayout = null;
                }
            }
        });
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
        // Visible rectangle in content coordinates is the scroll offset plus the new size, e.g.
        // scrollY 300 and h 800 give top 300 and bottom 1100.
        int left = getScrollX();
        int top = getScrollY();
        int right = left + w;
        int bottom = top + h;
        mMVG.setViewRect(left, top, right, bottom, 1f);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Skips updates when the offset did not change; width and height are read fresh because
        // the size is unchanged here.
        if(l!=oldl || t!=oldt) { // if something happened
            mMVG.setViewRect(l, t, l + getWidth(), t + getHeight(), 1f);
        }
    }

    @Override
    public void setGravity(int gravity) {
        // Stored locally so getGravity can answer without asking the group.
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
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled or hidden view returns false, so the gesture goes to the parent and no
        // handler sees it.
        if (isEnabled() && getVisibility() == View.VISIBLE) {
            mGestureEventHandler.onTouchEvent(event);

            if (mOnTouchListener != null) {
                mOnTouchListener.onTouch(this, event);
            }

            int action = event.getAction();
            // UP and CANCEL, and every event in intercept mode, take the else branch instead of
            // drag detection.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL && !mInterceptForwardTouchEvents) {
                if (!mIsDragging) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();
                    }

                    if (shouldStartDrag(event)) {
                        if (!mIsDragging) {
                            if (mDragStartListener != null) {
                                // The drag-start listener receives the event that crossed the
                                // threshold; the ScrollView then receives the same event as CANCEL
                                // so it drops its own scroll or fling for this gesture.
                                mDragStartListener.startAsDrag(event);
                            }
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            super.onTouchEvent(event);
                        }

                        mIsDragging = true;
                    }
                }
            } else {
                // The gesture has ended, or intercept mode is on, so the drag flag is reset for
                // the next touch.
                mIsDragging = false;

                float x = event.getX();
                float y = event.getY();

                // forward the event to the children in content coordinates
                event.offsetLocation(0, getScrollY());
                mMVG.getViewGroup().dispatchTouchEvent(event);
                event.setLocation(x, y);
            }

            // Scrolling is left to ScrollView unless a drag has taken over; returning true keeps
            // the rest of the gesture coming here.
            if (!mIsDragging) {
                super.onTouchEvent(event);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Replaces ScrollView's own interception. When false, this view never takes a gesture away
        // from a child. When true, every event goes to onTouchEvent.
        return mInterceptForwardTouchEvents;
    }

    @Override
    public void setChildrenPressable(boolean pressable) {
        // Enabling twice has no effect. The handler is registered both as a child state handler
        // and as a gesture listener, so gestures can change child state.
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
        // A pressed handler is created first, even when disabling, because the selected handler is
        // constructed with it; the same holds in the other state setters below.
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
    public void setChildrenMultiSelectable(boolean selectable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }

        if (selectable) {
            if (mMultiSelectedHandler == null) {
                mMultiSelectedHandler = new MCSHMultiSelected(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mMultiSelectedHandler);
                mGestureEventHandler.registerGestureListener(mMultiSelectedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mMultiSelectedHandler);
            mGestureEventHandler.unregisterGestureListener(mMultiSelectedHandler);
            mMultiSelectedHandler = null;
        }
    }

    @Override
    public boolean isChildrenMultiSelectableEnabled() {
        return mMultiSelectedHandler != null;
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
    public void setChildrenDoubleClickable(boolean clickable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }

        if (clickable) {
            if (mDoubleClickedHandler == null) {
                // Unlike the other handlers, it is built without the group and is registered as a
                // double-tap listener rather than a gesture listener.
                mDoubleClickedHandler = new MCSHDoubleClicked(mPressedHandler);
                mMVG.addChildrenStateHandler(mDoubleClickedHandler);
                mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
            mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
            mDoubleClickedHandler = null;
        }
    }

    @Override
    public void setChildrenLongPressable(boolean longPressable) {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }

        if (longPressable) {
            if (mLongPressedHandler == null) {
                mLongPressedHandler = new MCSHLongPressed(mMVG, mPressedHandler);
                mMVG.addChildrenStateHandler(mLongPressedHandler);
                mGestureEventHandler.registerGestureListener(mLongPressedHandler);
            }
        } else {
            mMVG.removeChildrenStateHandler(mLongPressedHandler);
            mGestureEventHandler.unregisterGestureListener(mLongPressedHandler);
            mLongPressedHandler = null;
        }
    }

    /**
     * Calling this getter has the side effect of enabling pressing; the other handler getters
     * below do the same for their feature, except getMultiSelectedHandler.
     */
    @Override
    public View getPressedView() {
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
        // Reading the selection enables selection, and with it pressing.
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
    public void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener l) {
        mDragStartListener = l;
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener l) {
        // Only the registered listener can unregister itself; any other argument leaves it in
        // place.
        if (l == mDragStartListener) {
            mDragStartListener = null;
        }
    }

    @Override
    public MCSHPressed getPressedHandler() {
        if (mPressedHandler == null) {
            setChildrenPressable(true);
        }
        return mPressedHandler;
    }

    @Override
    public MCSHSelected getSelectedHandler() {
        if (mSelectedHandler == null) {
            setChildrenSelectable(true);
        }
        return mSelectedHandler;
    }

    @Override
    public MCSHMultiSelected getMultiSelectedHandler() {
        // Never creates the handler, so this returns null until multi-selection has been enabled.
        return mMultiSelectedHandler;
    }

    @Override
    public MCSHClicked getClickedHandler() {
        if (mClickedHandler == null) {
            setChildrenClickable(true);
        }
        return mClickedHandler;
    }

    @Override
    public MCSHDoubleClicked getDoubleClickedHandler() {
        if (mDoubleClickedHandler == null) {
            setChildrenDoubleClickable(true);
        }
        return mDoubleClickedHandler;
    }

    @Override
    public MCSHLongPressed getLongPressedHandler() {
        if (mLongPressedHandler == null) {
            setChildrenLongPressable(true);
        }
        return mLongPressedHandler;
    }

    @Override
    public void registerGestureListener(GestureDetector.OnGestureListener listener) {
        mGestureEventHandler.registerGestureListener(listener);
    }

    public void unregisterGestureListener(GestureDetector.OnGestureListener listener) {
        mGestureEventHandler.unregisterGestureListener(listener);
    }

    public void clearGestureListener() {
        mGestureEventHandler.clearListener();
    }

    @Override
    public boolean scrollToItemByPosition(int adapterPosition, boolean smoothScroll) {
        // centers the item vertically in the visible area
        int offset = 0;
        // Looks up the child whose id equals the adapter position; it is found only if that child
        // currently exists in the group.
        View view = mMVG.findViewById(adapterPosition);
        if (view != null) {
            // view is present, use its actual position
            offset = view.getTop() - (getMeasuredHeight() / 2) + (view.getMeasuredHeight() / 2);
        } else {
            // Without a view, the current layout must be an MLListVert. Cached heights of all
            // items before the position, plus half the item's own height and the inner padding,
            // give the same centering offset.
            MLListVert l = (MLListVert) mMVG.getLayoutCurrent();
            offset = l.getCachedHeightOfChildren(0, adapterPosition) - (getMeasuredHeight() / 2) + (l.getCachedHeightOfChildren(adapterPosition, adapterPosition + 1) / 2);
            offset += l.getPaddingInner();
        }

        if (smoothScroll) {
            smoothScrollTo(0, offset);
        } else {
            scrollTo(0, offset);
        }
        return true;
    }

    private void clearStateHandler() {
        // Only these three handlers are cleared; the multi-selected, double-clicked and
        // long-pressed handlers keep their state.
        if (mPressedHandler != null) {
            mPressedHandler.clear();
        }
        if (mSelectedHandler != null) {
            mSelectedHandler.clear();
        }
        if (mClickedHandler != null) {
            mClickedHandler.clear();
        }
    }

    @Override
    public void scrollToEnd() {
        // The group's full measured height is passed, and ScrollView clamps it to the largest
        // valid offset, which is the bottom.
        scrollTo(0, mMVG.getMeasuredHeight());
    }

    @Override
    public Adapter getAdapter() {
        return mMVG.getAdapter();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mMVG.setAdapter(adapter);
        invalidate();
    }

    /**
     * Only horizontal movement counts, so vertical scrolling never starts a drag. With a
     * touch-down at x 50 and a threshold of 160 px, moving to 220 gives 170 > 160 and starts a
     * drag; so does any x beyond the right edge.
     */
    protected boolean shouldStartDrag(MotionEvent event) {
        float x = event.getX();
        return x > getWidth() || Math.abs(mTouchDownX - x) > mDragDistance;
    }

    /**
     * Lets subclasses apply their own drag rules using the recorded touch-down point.
     */
    protected float getTouchDownX() {
        return mTouchDownX;
    }

    protected float getTouchDownY() {
        return mTouchDownY;
    }

    @Override
    public void scrollToEndSmoothly() {
        // Animated scroll to the bottom using ScrollView.fullScroll.
        fullScroll(FOCUS_DOWN);
    }

    public void scrollToStartSmoothly() {
        fullScroll(FOCUS_UP);
    }

    @Override
    public void scrollToStart() {
        scrollTo(0, 0);
    }

    @Override
    public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener listener) {
        mMVG.setOnNewAdapterListener(listener);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if(mFixedBackground!=null) {
            final int sy = getScrollY();
            final int h = getMeasuredHeight();

            // The drawable's intrinsic height must not be zero, since this integer modulo would
            // throw. Example: sy 1250 and height 500 give offset 250.
            final int offset = sy % mFixedBackground.getIntrinsicHeight();

            // With bounds starting at offset and the canvas moved by sy - offset, the drawable
            // spans content y sy to sy + h, which is exactly the visible area, so it stays fixed
            // while the content scrolls.
            mFixedBackground.setBounds(0, offset, getMeasuredWidth(), offset + h);

            // The translation is saved and restored so super.onDraw and the children draw
            // untranslated, on top of the background.
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(0, sy - offset);
            mFixedBackground.draw(canvas);
            canvas.restore();
        }

        super.onDraw(canvas);
    }

    @Override
    public void setFixedBackground(Drawable backGroundDrawable) {
        // Without this, the framework skips onDraw for this view and the background would never be
        // drawn. Passing null removes the background but leaves drawing enabled.
        setWillNotDraw(false);
        mFixedBackground = backGroundDrawable;

    }

    @Override
    public Drawable getFixedBackground() {
        return mFixedBackground;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        // Padding goes on the group's view group, not on the ScrollView, so it scrolls with the
        // content.
        getModview().getViewGroup().setPadding(left, top, right, bottom);
    }

    @Override
    public void scrollToNextOnLayout(int x, int y) {
        // A later call before the next layout replaces the pending target.
        mScrollToInLayout = new Point(x, y);
    }

    @Override
    public void setInterceptForwardTouchEvents(boolean interceptForwardTouchEvents) {
        mInterceptForwardTouchEvents = interceptForwardTouchEvents;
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
}
