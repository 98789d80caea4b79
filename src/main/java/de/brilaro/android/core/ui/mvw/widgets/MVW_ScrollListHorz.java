/*
 * Wraps a horizontal scroll container around one inner list, made by createMVList, which is this
 * view's only child. Adapter, gravity, padding and enabled state are passed through to that list,
 * and the list is told the visible rectangle whenever the size or scroll offset changes. Each
 * touch event goes first to a gesture handler that drives the optional child state handlers, then
 * to the stored touch listener, then to the scroll and drag logic. Vertical movement past a fixed
 * distance turns the gesture into a drag and cancels scrolling. A scroll request can be held back
 * until the inner list's next layout.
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
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.lib.view.dnd.DnDDragStartable;
import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MGestureEventHandler;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.MVListHorz;
import de.brilaro.android.core.ui.mvw.ModularLayoutParams;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorz;
import de.brilaro.android.core.ui.mvw.modlay.MLListHorzFixedSize;
import de.brilaro.android.core.ui.mvw.modlay.ModularLayout;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

/**
 * A {@link MVW_ScrollListHorz} is a simple ScrollView which contains the {@link MVListHorz}.
 * Everything, which is provided by the {@link MVListHorz} will also work with this one, eg. Adapter, selectable items.
 */
public class MVW_ScrollListHorz extends HorizontalScrollView implements MVW_BasicScrollList,DnDDragStartable {

	private static final boolean DEBUG_TOUCH_EVENTS=false;

	/**
	 * The inner list, created once in init and added as this container's child.
	 */
	private MVBasic mMVG;

	/**
	 * Scroll target waiting for the inner list's next layout. It is null when nothing is pending
	 * and is cleared once applied.
	 */
	private Point mScrollToInLayout;

	/**
	 * Kept only so getGravity can answer; the inner list receives the same value.
	 */
	private int mGravity;

	/**
	 * Drawable painted in onDraw so that it covers the visible width at every scroll offset.
	 */
	private Drawable mFixedBackground;

	/* recognize special gestures */
	private MGestureEventHandler mGestureEventHandler;

	/* selectable views */
	private MCSHPressed mPressedHandler=null;
	/**
	 * Each of these handlers stays null until its setter enables it. All of them are constructed
	 * with mPressedHandler, which the setters create first.
	 */
	private MCSHSelected mSelectedHandler=null;
	private MCSHMultiSelected mMultiSelectedHandler=null;
	private MCSHClicked mClickedHandler=null;
	private MCSHDoubleClicked mDoubleClickedHandler=null;
	private MCSHLongPressed mLongPressedHandler=null;

	// Implementation of Drag Function
	private float mTouchDownY;
	/**
	 * Recorded on ACTION_DOWN; shouldStartDrag measures vertical travel from mTouchDownY.
	 */
	private float mTouchDownX;
	/**
	 * Vertical travel in pixels (80 dip) that must be exceeded before a drag starts.
	 */
	private int mDragDistance;
	private DnDOnDragStartListener mDragStartListener;
	/**
	 * Set from the event that crosses mDragDistance until UP or CANCEL. While it is true, the
	 * scroll view's own touch handling is skipped.
	 */
	private boolean mIsDragging=false;

	/**
	 * Set by setOnTouchListener and called in onTouchEvent for every event while the view is
	 * enabled and visible; its return value is ignored.
	 */
	private OnTouchListener mOnTouchListener;

	/**
	 * Every constructor ends in init, so the inner list exists before any setter runs.
	 */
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
	 * Called from init while the superclass constructor is still running, so an override runs
	 * before its own class's field initialisers and constructor body.
	 */
	protected MVBasic createMVList(Context context){
		return new MVListHorz(context);
	}

	/**
	 * The listeners are attached only after mMVG exists, because both callbacks read it.
	 */
	public void init(){
		mDragDistance=UIProperties.dipToPix(80.0f);

		mGestureEventHandler=new MGestureEventHandler(getContext());
		mMVG=createMVList(getContext());

		addView(mMVG.getViewGroup());

		mMVG.setOnClearListener(new MVBasic.OnClearListener() {

			@Override
			public void onClear() {
				// Resets the pressed, selected and clicked handlers only. The multi-selected,
				// double-clicked and long-pressed handlers keep their state.
				MVW_ScrollListHorz.this.clearStateHandler();
			}
		});

		mMVG.setOnLayoutListener(new MVBasic.OnLayoutListener() {
			@Override
			public void onLayout() {
				if(mScrollToInLayout!=null){
					// Clamps the target to the list's measured size, so scrollToEnd's
					// Integer.MAX_VALUE becomes the list width (for example 1200). scrollTo then
					// limits it further to the scroll range.
					int x=Math.min(mScrollToInLayout.x, mMVG.getMeasuredWidth());
					int y=Math.min(mScrollToInLayout.y, mMVG.getMeasuredHeight());
					MVW_ScrollListHorz.this.scrollTo(x, y);
					// Cleared so that each request is applied only at the first layout after it
					// was made.
					mScrollToInLayout=null;
				}
			}
		});
	}

	/**
	 * This overloads setLayoutParams rather than overriding it, so only callers whose static type
	 * is FrameLayout.LayoutParams reach it. The same params object is given to the inner list and
	 * to this view.
	 */
	public void setLayoutParams(FrameLayout.LayoutParams params) {
		mMVG.setLayoutParams(params);
		super.setLayoutParams(params);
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

		// Visible area in content coordinates. For example, scrollX 300 with width 480 gives a
		// horizontal span of 300 to 780.
		int vx1= getScrollX();
		int vx2=vx1+w;
		int vy1= getScrollY();
		int vy2=vy1+h;

		mMVG.setViewRect(vx1, vy1, vx2, vy2, 1.0f);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The rectangle is only reported when the offset actually changed.
		if(l!=oldl || t!=oldt){
			mMVG.setViewRect(l, t, l+getWidth(), t+getHeight(), 1.0f);
		}
	}

	@Override
	public void setGravity(int gravity) {
		mGravity=gravity;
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
		// When disabled or not visible, the event is left unconsumed, and neither the gesture
		// handler nor the touch listener sees it.
		if(!isEnabled() || getVisibility()!=VISIBLE) return false;
		mGestureEventHandler.onTouchEvent(ev);
		if(this.mOnTouchListener!=null)
			this.mOnTouchListener.onTouch(this,ev);

		int action = ev.getAction();
		// UP or CANCEL ends any drag and is also dispatched straight to the inner list's view
		// group.
		if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_CANCEL) {
			mIsDragging=false;
			// Forward the event to the children so their click listeners get called
			mMVG.getViewGroup().dispatchTouchEvent(ev);
		}else if (!mIsDragging) {
			if(action==MotionEvent.ACTION_DOWN){
				// Asks the parents not to intercept this gesture, so the vertical movement that
				// starts a drag still arrives here.
				requestDisallowInterceptTouchEvent(true);
				mTouchDownX=ev.getX();
				mTouchDownY=ev.getY();
			}
			// When the threshold is crossed, the drag listener is notified once. The event itself
			// is rewritten to CANCEL so the scroll view ends its gesture. The gesture handler and
			// touch listener have already seen the original action.
			if(this.shouldStartDrag(ev)){
				if(!mIsDragging){
					if(mDragStartListener!=null){
						mDragStartListener.startAsDrag(ev);
					}
					// Send a CANCEL action to the super's onTouchEvent, because it will not receive
					// further touch events for the current gesture while dragging
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(ev);
				}
				mIsDragging=true;
			}
		}

		// While not dragging, the scroll view handles every event. On UP it receives the event
		// after the children do.
		if(!mIsDragging){
			super.onTouchEvent(ev);
		}

		// While enabled and visible, every event is consumed.
		return true;
	}

	@Override
	public void setChildrenPressable(boolean pressable) {
		// Created only once, even if pressing is enabled repeatedly. It is registered both as a
		// list state handler and as a gesture listener.
		if(pressable){
			if(mPressedHandler==null){
				mPressedHandler=new MCSHPressed(mMVG);
				mMVG.addChildrenStateHandler(mPressedHandler);
				mGestureEventHandler.registerGestureListener(mPressedHandler);
			}
		} else {
			// Turning pressing off leaves in place the dependent handlers that were built on this
			// pressed handler.
			mMVG.removeChildrenStateHandler(mPressedHandler);
			mGestureEventHandler.unregisterGestureListener(mPressedHandler);
			mPressedHandler=null;
		}
	}

	@Override
	public void setChildrenSelectable(boolean selectable){
		// The pressed handler is ensured first, even when selection is being switched off.
		if(mPressedHandler==null){
			setChildrenPressable(true);
		}

		if(selectable){
			if(mSelectedHandler==null){
				mSelectedHandler=new MCSHSelected(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mSelectedHandler);
				mGestureEventHandler.registerGestureListener(mSelectedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mSelectedHandler);
			mGestureEventHandler.unregisterGestureListener(mSelectedHandler);
			mSelectedHandler=null;
		}
	}

	@Override
	public void setChildrenMultiSelectable(boolean multiSelectable){
		if(mPressedHandler==null){
			setChildrenPressable(true);
		}

		if(multiSelectable){
			if(mMultiSelectedHandler==null){
				mMultiSelectedHandler=new MCSHMultiSelected(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mMultiSelectedHandler);
				mGestureEventHandler.registerGestureListener(mMultiSelectedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mMultiSelectedHandler);
			mGestureEventHandler.unregisterGestureListener(mMultiSelectedHandler);
			mMultiSelectedHandler=null;
		}
	}

	@Override
	public boolean isChildrenMultiSelectableEnabled() {
		return mMultiSelectedHandler!=null;
	}

	@Override
	public void setChildrenClickable(boolean clickable) {
		if(mPressedHandler==null){
			setChildrenPressable(true);
		}

		if(clickable){
			if(mClickedHandler==null){
				mClickedHandler=new MCSHClicked(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mClickedHandler);
				mGestureEventHandler.registerGestureListener(mClickedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mClickedHandler);
			mGestureEventHandler.unregisterGestureListener(mClickedHandler);
			mClickedHandler=null;
		}
	}

	@Override
	public void setChildrenDoubleClickable(boolean doubleClickable) {
		if(mPressedHandler==null){
			setChildrenPressable(true);
		}

		if(doubleClickable){
			if(mDoubleClickedHandler==null){
				mDoubleClickedHandler=new MCSHDoubleClicked(mPressedHandler);
				mMVG.addChildrenStateHandler(mDoubleClickedHandler);
				// Registered as a double-tap listener rather than a gesture listener, and
				// constructed without the list.
				mGestureEventHandler.registerDoubleTabListener(mDoubleClickedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mDoubleClickedHandler);
			mGestureEventHandler.unregisterDoubleTabListener(mDoubleClickedHandler);
			mDoubleClickedHandler=null;
		}
	}

	@Override
	public void setChildrenLongPressable(boolean longPressable) {
		if(mPressedHandler==null){
			setChildrenPressable(true);
		}

		if(longPressable){
			if(mLongPressedHandler==null){
				mLongPressedHandler=new MCSHLongPressed(mMVG, mPressedHandler);
				mMVG.addChildrenStateHandler(mLongPressedHandler);
				mGestureEventHandler.registerGestureListener(mLongPressedHandler);
			}
		} else {
			mMVG.removeChildrenStateHandler(mLongPressedHandler);
			mGestureEventHandler.unregisterGestureListener(mLongPressedHandler);
			mLongPressedHandler=null;
		}
	}

	@Override
	public View getPressedView() {
		// Reading pressed state turns pressing on as a side effect.
		if(mPressedHandler==null){
			setChildrenPressable(true);
		}
		return mPressedHandler.getPressedView();
	}

	@Override
	public View getLastPressedView(){
		if(mPressedHandler==null){
			setChildrenPressable(true);
		}
		return mPressedHandler.getLastPressedView();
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
		// Reading the selection turns selecting (and pressing) on as a side effect.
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

	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		mOnTouchListener = onTouchListener;
	}

	@Override
	public void registerOnDragStartListener(DnDOnDragStartListener dragStartListener) {
		mDragStartListener=dragStartListener;
	}

	@Override
	public void unRegisterOnDragStartListener(DnDOnDragStartListener listener) {
		// Clears only when the same instance is passed; any other listener leaves the current one
		// registered.
		if(listener==mDragStartListener)
			mDragStartListener=null;
	}

	@Override
	public MCSHPressed getPressedHandler(){
		return mPressedHandler;
	}

	@Override
	public MCSHSelected getSelectedHandler() {
		return mSelectedHandler;
	}

	@Override
	public MCSHMultiSelected getMultiSelectedHandler(){
		return mMultiSelectedHandler;
	}

	@Override
	public MCSHClicked getClickedHandler() {
		// Unlike the other handler getters, this one turns clicking on instead of returning null.
		if(mClickedHandler==null){
			setChildrenClickable(true);
		}
		return mClickedHandler;
	}

	@Override
	public MCSHDoubleClicked getDoubleClickedHandler(){
		return mDoubleClickedHandler;
	}

	@Override
	public MCSHLongPressed getLongPressedHandler(){
		return mLongPressedHandler;
	}

	@Override
	public void registerGestureListener (GestureDetector.OnGestureListener gl){
		mGestureEventHandler.registerGestureListener(gl);
	}

	public void unregisterGestureListener (GestureDetector.OnGestureListener gl){
		mGestureEventHandler.unregisterGestureListener(gl);
	}

	public void clearGestureListener (){
		mGestureEventHandler.clearListener();
	}

	@Override
	public boolean scrollToItemByPosition(int position, boolean smooth) {

		// try to find the view at the position
		View v=mMVG.findViewById(position);

		int scroll=0;

		if(v!=null){
			// Centres the item in the viewport: its left edge, minus half the viewport, plus half
			// the item. For example, left 1000, viewport 480 and item 100 give 1000 - 240 + 50 =
			// 810.
			scroll=v.getLeft()-getMeasuredWidth()/2+v.getMeasuredWidth()/2;
		} else { // not found
			// The item has no view, so its position is estimated from the current layout.
			ModularLayout<?> lay=mMVG.getLayoutCurrent();
			// depent on layout type
			if (lay instanceof MLListHorzFixedSize) {
				MLListHorzFixedSize l=(MLListHorzFixedSize) lay;
				// Example: position 10, child width 100, viewport 480 gives 1000 - 240 + 50 = 810,
				// and the inner padding is then added.
				scroll=position*l.getChildWidth()-getMeasuredWidth()/2+l.getChildWidth()/2;
				scroll+=l.getPaddingInner(); // add padding inner offset
			} else {
				// Any layout other than the fixed-size one must be an MLListHorz, or the cast
				// throws.
				MLListHorz l=(MLListHorz) lay;

				// Cached widths of children 0 to position give the item's left edge, and the width
				// of the range position to position+1 gives its own width.
				scroll=l.getCachedWidthOfChildren(0, position)-getMeasuredWidth()/2+l.getCachedWidthOfChildren(position, position+1)/2;
				scroll+=l.getPaddingInner(); // add padding inner offset
			}
		}

		if(smooth){
			this.smoothScrollTo(scroll, 0);
		} else {
			scrollTo(scroll, 0);
		}


		// Returns true whether the view was found or the offset was estimated.
		return true;
	}

	private void clearStateHandler(){
		if(this.mPressedHandler!=null) mPressedHandler.clear();
		if(this.mSelectedHandler!=null) mSelectedHandler.clear();
		if(this.mClickedHandler!=null) mClickedHandler.clear();
	}

	@Override
	public void scrollToEnd(){
		// Deferred: the scroll happens at the next inner-list layout, where it is clamped to the
		// list width.
		mScrollToInLayout = new Point(Integer.MAX_VALUE,0);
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
	 * Only vertical distance counts, and it must be strictly greater than mDragDistance;
	 * horizontal movement scrolls instead.
	 */
	protected boolean shouldStartDrag(MotionEvent ev){

		final float y=ev.getY();
		final float yDiff=Math.abs(mTouchDownY-y);
		if(yDiff>mDragDistance) return true;
		else return false;
	}

	protected float getTouchDownX(){
		return mTouchDownX;
	}

	protected float getTouchDownY(){
		return mTouchDownY;
	}

	@Override
	public void scrollToEndSmoothly(){
		this.fullScroll(View.FOCUS_RIGHT);
	}

	public void scrollToStartSmoothly(){
		this.fullScroll(View.FOCUS_LEFT);
	}

	@Override
	public void scrollToStart(){
		this.scrollTo(0, 0);
	}

	@Override
	public void setOnNewAdapterListener(MVBasic.OnNewAdapterListener onNewAdapterListener) {
		mMVG.setOnNewAdapterListener(onNewAdapterListener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(mFixedBackground!=null){

			int w=getMeasuredWidth();
			int scrollX=getScrollX();
			// The intrinsic width is a divisor here, so it must be nonzero. For example, width 100
			// and scrollX 250 give offset 50 and bounds 50 to w+50. After translating by 200, the
			// drawable spans 250 to 250+w, which is exactly the visible area.
			int offset=scrollX%mFixedBackground.getIntrinsicWidth();
			mFixedBackground.setBounds(offset, 0, w+offset, getMeasuredHeight());

			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			canvas.translate(scrollX-offset, 0);
			mFixedBackground.draw(canvas);
			// Restoring removes the translation before the scrolled content is drawn on top.
			canvas.restore();
		}
		super.onDraw(canvas);
	}

	@Override
	public void setFixedBackground(Drawable drawable){
		// View groups skip onDraw by default, so this flag must be cleared for the drawable to be
		// painted.
		setWillNotDraw(false);
		mFixedBackground=drawable;
	}

	@Override
	public Drawable getFixedBackground(){
		return mFixedBackground;
	}

	@Override
	public void setPaddingLayout(int left, int top, int right, int bottom){
		// The padding goes on the inner list, not on this view; the getPaddingLayout methods read
		// it back from there.
		getModview().getViewGroup().setPadding(left, top, right, bottom);
	}

	@Override
	public void scrollToNextOnLayout(int x, int y){
		mScrollToInLayout = new Point(x,y);
	}

	@Override
	public void scrollTo(int x, int y){
		super.scrollTo(x, y);
	}

	/**
	 * Only stored and reported by the two methods below.
	 */
	private boolean mInterceptForwardTouchEvents=false;

	@Override
	public void setInterceptForwardTouchEvents(boolean enable) {
		mInterceptForwardTouchEvents=enable;
	}

	@Override
	public boolean isInterceptForwardTouchEvents() {
		return mInterceptForwardTouchEvents;
	}

	@Override	public int getPaddingLayoutLeft(){
		return this.getModview().getViewGroup().getPaddingLeft();
	}

	@Override	public int getPaddingLayoutTop(){
		return this.getModview().getViewGroup().getPaddingTop();
	}

	@Override	public int getPaddingLayoutRight(){
		return this.getModview().getViewGroup().getPaddingRight();
	}

	@Override	public int getPaddingLayoutBottom(){
		return this.getModview().getViewGroup().getPaddingBottom();
	}

	@Override
	public View getThis() {
		return this;
	}

}
