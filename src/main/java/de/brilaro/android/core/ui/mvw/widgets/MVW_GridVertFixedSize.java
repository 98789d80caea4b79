/*
 * A vertical ScrollView whose single child wraps an MVGridVertFixedSize group and centers it
 * horizontally. The view forwards layout settings to the group and gives it the visible rectangle
 * after each size or scroll change. Each touch goes first to a gesture event handler, where
 * optional state handlers (pressed, selected, multi-selected, clicked, double-clicked,
 * long-pressed) are registered. Move events are also shifted into the group's coordinates and
 * dispatched to it. A move that leaves the left edge or travels far enough horizontally goes to a
 * drag-start listener and cancels scrolling. Every other state handler is built around the pressed
 * handler, so that one is created first, on demand.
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
import android.widget.ScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVGridVertFixedSize;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modlay.MLListVert;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

/**
 * This is a ScrollView for showing a list of views which are vertically arranged and have always the same size and which
 * are managed by modular view state handlers e.g. MCSHClicked, MCSHPressed.
 */
public class MVW_GridVertFixedSize extends ScrollView implements DnDDragStartable, MVW_BasicScrollList{

    /**
     * Receives every touch that reaches onTouchEvent while enabled and visible; the state handlers
     * and external gesture listeners register on it.
     */
    private MGestureEventHandler mGestureEventHandler;

    /**
     * The group's view group is the content inside the ViewCenter wrapper, so its left and top
     * offsets are used when translating touch coordinates.
     */
    private MVGridVertFixedSize mMVG;

    /**
     * Kept here instead of in the base View, so it is called only from onTouchEvent, and only
     * while enabled and visible.
     */
    private OnTouchListener mOnTouchListener;

    /**
     * Null until pressing is enabled or a method needs it; the selected, multi-selected, clicked,
     * double-clicked and long-pressed handlers all take it in their constructors.
     */
    private MCSHPressed mPressedHandler=null;
    private MCSHSelected mSelectedHandler=null;
    private MCSHMultiSelected mMultiSelectedHandler =null;
    private MCSHClicked mClickedHandler=null;
    private MCSHDoubleClicked mDoubleClickedHandler=null;
    private MCSHLongPressed mLongPressedHandler=null;
    /**
     * Horizontal distance in pixels from the touch-down point beyond which a move becomes a drag;
     * init sets it to 80 dip.
     */
    private int mDragDistance;
    /**
     * Position of the last ACTION_DOWN handled in onTouchEvent, in this view's coordinates.
     */
    private float mTouchDownX;
    private float mTouchDownY;

    /**
     * True from drag start until ACTION_UP or ACTION_CANCEL; while set, moves are neither
     * forwarded to the group nor given to the base ScrollView.
     */
    private boolean mIsDragging=false;
    private DnDOnDragStartListener mDragStartListener;
    /**
     * When true, a down event that the base ScrollView intercepts is still forwarded to the group,
     * so its children can show the press.
     */
    private boolean mDispatchTochDownEventsWhileIntercepting=true;
    /**
     * Painted in onDraw behind the content, shifted so it stays put on screen while the content
     * scrolls.
     */
    private Drawable mFixedBackground;
    private boolean mInterceptForwardTouchEvents=false;

    /**
     * Pending scroll target from scrollToNextOnLayout; consumed and cleared in the group's layout
     * callback.
     */
    private Point mScrollToInLayout;

    public MVW_GridVertFixedSize(Context context) {
        super(context);
        init();
    }

    public MVW_GridVertFixedSize(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MVW_GridVertFixedSize(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private final void init(){
        mDragDistance=UIProperties.dipToPix(80f);
        mGestureEventHandler=new MGestureEventHandler(getContext());
        mMVG=new MVGridVertFixedSize(getContext());
        // ScrollView allows only one direct child, so the group's view group is wrapped in a
        // ViewCenter that centers it horizontally.
        addView(new ViewCenter(mMVG.getViewGroup()));
        mMVG.setOnClearListener(new MVBasic.OnClearListener() {
            @Override
            public void onClear() {
                // Resets the pressed, selected, clicked and double-clicked handlers when the group
                // is cleared, so they do not keep views from the old content.
                clearStateHandler();
            }
        });
        mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
            @Override
            public void onLayout() {
                // The target is applied after the group has laid out, when the new content height
                // gives the scroll range. It is cleared so that later layouts do not jump back to
                // it.
                if(mScrollToInLayout!=null){
                    MVW_GridVertFixedSize.this.scrollTo(mScrollToInLayout.x,mScrollToInLayout.y);
                    mScrollToInLayout=null;
                }
            }
        });
    }

    public void setDesiredSize(int width, int height) {
        mMVG.setDesiredSize(width, height);
    }

    public void setDesiredColumnsCountAndRowHeight(int columns, int rowHeight) {
        mMVG.setDesiredColumnsCountAndRowHeight(columns,rowHeight);
    }

    public void setDesiredColumnsCountAndAspectRatio(int columns, float aspectRatio) {
        mMVG.setDesiredColumnsCountAndAspectRatio(columns,aspectRatio);
    }

    public void setDesiredColumnWidthAndAspectRatio(int columnWidth, float aspectRatio) {
        mMVG.setDesiredColumnWidthAndAspectRatio(columnWidth,aspectRatio);
    }

    public void setLayoutParams(FrameLayout.LayoutParams layoutParams) {
        // The group receives the params before this view does.
        mMVG.setLayoutParams(layoutParams);
        super.setLayoutParams(layoutParams);
    }

    @Override
    public void setPaddingBetweenChildreen(int padding) {
        mMVG.setPaddingBetweenChildren(padding);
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
        // Gives the group the visible part of its content: the current scroll offset plus the new
        // size. For example, scroll (0,300) and size 480x800 give the rectangle (0,300,480,1100).
        final int l = getScrollX();
        final int t = getScrollY();
        final int r = l+w;
        final int b = t+h;
        mMVG.setViewRect(l, t, r, b, 1f);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Skips the update when the offset did not change.
        if(l!=oldl||t!=oldt){
            final int r = l+getWidth();
            final int b = t+getHeight();
            mMVG.setViewRect(l, t, r, b, 1f);
        }
    }

    @Override
    public int getGravity() {
        // Always 0; gravity set through setGravity is applied to the group only.
        return 0;
    }

    @Override
    public void setGravity(int gravity) {
        mMVG.setGravity(gravity);
    }

    @Override
    public void setEnabled(boolean enabled) {
        mMVG.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // When disabled or hidden, false is returned so the event is not consumed and nothing here
        // reacts.
        if(isEnabled()&&getVisibility()==VISIBLE){
            // The gesture handler sees every event first, including moves during a drag, so the
            // state handlers track the full gesture.
            mGestureEventHandler.onTouchEvent(event);

            if(mOnTouchListener!=null){
                mOnTouchListener.onTouch(this, event);
            }

            final int action=event.getAction();

            // Up and cancel end any drag and always reach the group, so its children can release
            // their pressed state.
            if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){
                mIsDragging=false;
                mMVG.getViewGroup().dispatchTouchEvent(event);
            }else if(!mIsDragging){
                if(action==MotionEvent.ACTION_DOWN){
                    mTouchDownX=event.getX();
                    mTouchDownY=event.getY();
                    // Subclass hook, called after the down position is stored.
                    onTouchDown(event);

                }else if(shouldStartDrag(event)){
                    if(!mIsDragging){
                        if(mDragStartListener!=null){
                            mDragStartListener.startAsDrag(event);
                        }
                        // Turning the event into a cancel before the base ScrollView sees it stops
                        // the ScrollView's own scroll tracking. The event object keeps the cancel
                        // action afterwards.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(event);
                    }
                    mIsDragging=true;
                }else if(action==MotionEvent.ACTION_MOVE){
                    float x=event.getX();
                    float y=event.getY();
                    // Touch coordinates are relative to this view, while the group sits at its
                    // left and top inside scrolled content. For example, y=100 with scrollY=500
                    // and group top 0 becomes 600. The original location is restored so the base
                    // ScrollView sees unchanged coordinates.
                    event.setLocation(x-mMVG.getViewGroup().getLeft(), getScrollY()+y-mMVG.getViewGroup().getTop());
                    mMVG.getViewGroup().dispatchTouchEvent(event);
                    event.setLocation(x,y);
                }
            }

            if(!mIsDragging){
                super.onTouchEvent(event);
            }

            // Returns true whenever enabled and visible, so the whole gesture keeps coming to this
            // view.
            return true;
        }
        return false;
    }

    /**
     * Does nothing here; subclasses override it to react to each down event handled while no drag
     * is running.
     */
    protected void onTouchDown(MotionEvent event) {}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final boolean ret=super.onInterceptTouchEvent(ev);
        // When the ScrollView intercepts a down event, its children would not receive it. The same
        // event is therefore translated into the group's coordinates, dispatched to it, and
        // restored before returning.
        if(mDispatchTochDownEventsWhileIntercepting&&ret&&ev.getAction()==MotionEvent.ACTION_DOWN){
            float x=ev.getX();
            float y=ev.getY();
            ev.setLocation(x-mMVG.getViewGroup().getLeft(), getScrollY()+y-mMVG.getViewGroup().getTop());
            mMVG.getViewGroup().dispatchTouchEvent(ev);
            ev.setLocation(x,y);
        }
        return ret;
    }

    public boolean shouldDelayChildPressedState() {
        // False lets children show their pressed state at once, without the scroll-container tap
        // delay.
        return false;
    }

    @Override
    public void setChildrenPressable(boolean enabled) {
        if(enabled){
            // Enabling twice keeps the existing handler. Disabling removes it from both the group
            // and the gesture handler.
            if(mPressedHandler==null){
                mPressedHandler=new MCSHPressed(mMVG);
                mMVG.addChildrenStateHandler(mPressedHandler);
                mGestureEventHandler.registerGestureListener(mPressedHandler);
            }
        }else{
            mMVG.removeChildrenStateHandler(mPressedHandler);
            mGestureEventHandler.unregisterGestureListener(mPressedHandler);
            mPressedHandler=null;
        }
    }

    @Override
    public void setChildrenSelectable(boolean enabled) {
        // A pressed handler is ensured first, even when disabling, because the selected handler is
        // constructed with it.
        if(mPressedHandler==null){
            setChildrenPressable(true);
        }
        if(enabled){
            if(mSelectedHandler==null){
                mSelectedHandler=new MCSHSelected(mMVG,mPressedHandler);
                mMVG.addChildrenStateHandler(mSelectedHandler);
                mGestureEventHandler.registerGestureListener(mSelectedHandler);
            }
        }else{
            mMVG.removeChildrenStateHandler(mSelectedHandler);
            mGestureEventHandler.unregisterGestureListener(mSelectedHandler);
            mSelectedHandler=null;
        }
    }

    @Override
    public void setChildrenMultiSelectable(boolean enabled) {
        // Same pressed-handler requirement as for single selection.
        if(mPressedHandler==null){
            setChildrenPressable(true);
        }
        if(enabled){
            if(mMultiSelectedHandler ==null){
                mMultiSelectedHandler=new MCSHMultiSelected(mMVG,mPressedHandler);
                mMVG.addChildrenStateHandler(mMultiSelectedHandler);
                mGestureEventHandler.registerGestureListener(mMultiSelectedHandler);
            }
        }else{
            mMVG.removeChildrenStateHandler(mMultiSelectedHandler);
            mGestureEventHandler.unregisterGestureListener(mMultiSelectedHandler);
            mMultiSelectedHandler =null;
        }
    }

    @Override
    public boolean isChildrenMultiSelectableEnabled() {
        return mMultiSelectedHandler!=null;
    }

    @Override
    public void setChildrenClickable(boolean enabled) {
        // The clicked handler is built on the pressed handler, so that one is created first.
        if(mPressedHandler==null){
            setChildrenPressable(true);
        }
        if(enabled){
            if(mClickedHandler==null){
                mClickedHandler=new MCSHClicked(mMVG,mPressedHandler);
                mMVG.addChildrenStateHandler(mClickedHandler);
                mGestureEventHandler.registerGestureListener(mClickedHandler);
            }
        }else{
            mMVG.removeChildrenStateHandler(mClickedHandler);
            mGestureEventHandler.unregisterGestureListener(mClickedHandler);
            mClickedHandler=null;
        }
    }

    @Override
    public void setChildrenDoubleClickable(boolean enabled) {
        if(mPressedHandler==null){
            setChildrenPressable(true);
        }
        if(enabled){
            if(mDoubleClickedHandler==null){
                // Built only from the pressed handler and registered as a double-tap listener, not
                // as a gesture listener.
                mDoubleClickedHandler=new MCSHDoubleClicked(mPressedHandler);
                mMVG.addChildrenStateHandler(mDoubleClickedHandler);
                mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);
            }
        }else{
            mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
            mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
            mDoubleClickedHandler=null;
        }
    }

    @Override
    public void setChildrenLongPressable(boolean enabled) {
        // The long-press handler also needs the pressed handler.
        if(mPressedHandler==null){
            setChildrenPressable(true);
        }
        if(enabled){
            if(mLongPressedHandler==null){
                mLongPressedHandler=new MCSHLongPressed(mMVG,mPressedHandler);
                mMVG.addChildrenStateHandler(mLongPressedHandler);
                mGestureEventHandler.registerGestureListener(mLongPressedHandler);
            }
        }else{
            mMVG.removeChildrenStateHandler(mLongPressedHandler);
            mGestureEventHandler.unregisterGestureListener(mLongPressedHandler);
            mLongPressedHandler=null;
        }
    }

    @Override
    public View getPressedView() {
        // Calling this getter creates and registers a pressed handler when none exists, so a query
        // also enables pressing.
        if(mPressedHandler==null){
            setChildrenPressable(true);
        }
        return mPressedHandler.getPressedView();
    }

    @Override
    public View getLastPressedView() {
        if(mPressedHandler==null){
            setChildrenPressable(true);
        }
        return mPressedHandler.getLastPressedView();
    }

    @Override
    public Drawable getFixedBackground() {
        return null;
    }

    @Override
    public int getPressedPositionItem() {
        if(mPressedHandler==null){
            setChildrenPressable(true);
        }
        return mPressedHandler.getPressedItemPosition();
    }

    @Override
    public View getSelectedView() {
        // Calling this getter enables selection, and pressing with it, when selection is not yet
        // set up.
        if(mSelectedHandler==null){
            setChildrenSelectable(true);
        }
        return mSelectedHandler.getSelectedView();
    }

    @Override
    public int getSelectedPositionItem() {
        if(mSelectedHandler==null){
            setChildrenSelectable(true);
        }
        return mSelectedHandler.getSelectedItemPosition();
    }

    public void setOnTouchListener(OnTouchListener touchListener){
        // Replaces View.setOnTouchListener; onTouchEvent calls the stored listener and ignores its
        // return value.
        mOnTouchListener=touchListener;
    }

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener dragStartListener) {
        mDragStartListener=dragStartListener;
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener dragStartListener) {
        // The listener is cleared only when the same instance is passed.
        if(dragStartListener==mDragStartListener){
            mDragStartListener=null;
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
    public boolean scrollToItemByPosition(int position, boolean smoothScroll) {
        // The item view is looked up by using the position as a view id. When it exists, the
        // target centers it in the viewport: top 1200, viewport 800 and item 200 give
        // 1200-400+100=900.
        View v = mMVG.findViewById(position);
        int scrollTo=0;
        if (v != null) {
            scrollTo = v.getTop()-getMeasuredHeight()/2+v.getMeasuredHeight()/2;
        } else {
            // When the item's view does not exist, its position is computed from the cached child
            // heights. This is only possible while the current layout is an MLListVert; otherwise
            // nothing is scrolled.
            Object layout = mMVG.getLayoutCurrent();
            if (!(layout instanceof MLListVert)) {
                return false;
            }
            MLListVert ml = (MLListVert) layout;
            // Height of the items before the position, minus half the viewport, plus half the
            // item's height, plus the inner padding. For example, 1000-400+100+10 gives 710.
            scrollTo=ml.getCachedHeightOfChildren(0, position)-getMeasuredHeight()/2+ml.getCachedHeightOfChildren(position,position+1)/2+ml.getPaddingInner();
        }
        if(smoothScroll){
            smoothScrollTo(0, scrollTo);
        }else{
            scrollTo(0, scrollTo);
        }
        // Reached whenever a target was computed; false is returned only when the view is missing
        // and the layout is not an MLListVert.
        return true;
    }

    @Override
    public Adapter getAdapter() {
        return mMVG.getAdapter();
    }

    @Override
    public void setAdapter(Adapter Adapter) {
        mMVG.setAdapter(Adapter);
        // Requests a redraw once the group has the new adapter.
        invalidate();
    }

    @Override
    public void setInterceptForwardTouchEvents(boolean interceptForwardTouchEvents) {
        mInterceptForwardTouchEvents=interceptForwardTouchEvents;
    }

    @Override
    public boolean isInterceptForwardTouchEvents() {
        return mInterceptForwardTouchEvents;
    }

    @Override
    public View getThis() {
        return this;
    }

    @Override
    public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener listener){
        mMVG.setOnNewAdapterListener(listener);
    }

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

    protected boolean shouldStartDrag(MotionEvent event) {
        final float x=event.getX();
        // Only horizontal travel counts, or any position left of this view. With 160 px as the
        // distance, a down at x=100 and a move to x=270 travel 170, which starts a drag.
        return x<0||Math.abs(mTouchDownX-x)>mDragDistance;
    }

    private void clearStateHandler() {
        if(mPressedHandler!=null){
            mPressedHandler.clear();
        }
        if(mSelectedHandler!=null){
            mSelectedHandler.clear();
        }
        if(mClickedHandler!=null){
            mClickedHandler.clear();
        }
        if(mDoubleClickedHandler!=null){
            mDoubleClickedHandler.clear();
        }
    }

    @Override
    public void scrollToEnd() {
        // The group's measured height is at least as far as this view can scroll, so
        // ScrollView.scrollTo clamps it to the last position.
        scrollTo(0, mMVG.getMeasuredHeight());
    }

    @Override
    public void scrollToEndSmoothly() {
        // fullScroll moves to the bottom with an animated scroll.
        fullScroll(View.FOCUS_DOWN);
    }

    @Override
    public void scrollToStart() {
        scrollTo(0, 0);
    }

    public void scrollToStartSmoothly() {
        fullScroll(View.FOCUS_UP);
    }

    /**
     * Es gibt fixen Hintergrund welchen wir bei scroll nachziehen
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn only when a background was set; setFixedBackground also enables drawing for this
        // view.
        if(mFixedBackground!=null){
            int scrollY=getScrollY();
            int height=getMeasuredHeight();

            // Offset within one image height. An intrinsic height of 0 would throw on the modulo.
            int favHeight=scrollY%mFixedBackground.getIntrinsicHeight();

            mFixedBackground.setBounds(0, favHeight, getMeasuredWidth(), height+favHeight);
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            // The bounds start at favHeight, and the translation adds scrollY-favHeight, so the
            // drawable always covers exactly the visible window. For example, scrollY=250 and
            // image height 100 give favHeight 50, bounds 50..850 and a drawn range of 250..1050.
            canvas.translate(0, scrollY-favHeight);
            mFixedBackground.draw(canvas);
            canvas.restore();
        }
        super.onDraw(canvas);
    }
    @Override
    public void setFixedBackground(Drawable image){
        // ScrollView skips onDraw by default; clearing the flag makes the background drawing run.
        setWillNotDraw(false);
        mFixedBackground=image;
    }

    @Override
    public void setPaddingLayout(int left, int top, int right, int bottom) {
        // Padding goes to the group's view group, not to this ScrollView.
        getModview().getViewGroup().setPadding(left, top, right, bottom);
    }

    @Override
    public void scrollToNextOnLayout(int x, int y) {
        // Replaces any earlier pending target; it is applied the next time the group lays out.
        mScrollToInLayout=new Point(x, y);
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

    /**
     * The single child of the ScrollView. It measures the content with the same specs and places
     * it at the top, centered horizontally: width 1080 and content 900 give a left edge of 90.
     */
    private class ViewCenter extends ViewGroup{
        private final View mViewContent;
        public ViewCenter(View viewContent) {
            super(viewContent.getContext());
            mViewContent=viewContent;
            addView(viewContent);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            final int scrollXiWhenChanged=getMeasuredWidth()/2-mViewContent.getMeasuredWidth()/2;
            mViewContent.layout(scrollXiWhenChanged, 0, mViewContent.getMeasuredWidth()+scrollXiWhenChanged, mViewContent.getMeasuredHeight());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize =MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            mViewContent.measure(widthMeasureSpec, heightMeasureSpec);

            // With an exact width the wrapper takes all of it, so there is room to center.
            // Otherwise it wraps the content width. Its height is always the content height, which
            // sets the ScrollView's scroll range.
            setMeasuredDimension(widthMode==MeasureSpec.EXACTLY?widthSize:mViewContent.getMeasuredWidth(),
                    mViewContent.getMeasuredHeight());
        }
    }
}
