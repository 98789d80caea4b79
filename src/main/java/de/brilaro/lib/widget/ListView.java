package de.brilaro.lib.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import de.brilaro.lib.utils.BooleanPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.math.MathUtils;
import de.brilaro.lib.utils.math.Vec2DInt;
import de.brilaro.lib.view.animation.RotTransAnimation;
import de.brilaro.lib.widget.interfaces.IViewRotatable;

import java.util.ArrayList;

/**
 * A list that can handle variable element heights in one or more columns
 * and recycles views which are not visible anymore.
 * <p/>
 * A ListView can be rotated by the smooth rotation IViewRotatable component
 * which gives smooth rotation changes during orientation changes.
 * It is possible to register OnScrollChangedListeners, to set a fixed or
 * scrolling background Drawable and to show overscroll header / footer drawables.
 */
@Deprecated
public class ListView extends AdapterView<Adapter>
        implements MultipleTypeRecycleBin.IRecycler, IViewRotatable, SmoothRotation.SmoothRotationListener {

    private static final int DEFAULT_DISTANCE_BETWEEN_ITEMS_VERT_DIP = 0;

    /**
     * marks a child height which is not known yet
     */
    private static final int INVALID_HEIGHT = -1;

    static final int LAYOUT_MODE_NORMAL = 0;
    static final int LAYOUT_MODE_SYNC = 1;
    static final int LAYOUT_MODE_SPECIFIC = 2;
    static final int LAYOUT_MODE_ROTATION = 3;

    /**
     * switches the adapter without any animations
     */
    public static final int ADAPTERCHANGE_MODE_NO_ANIMATIONS = 0;

    /**
     * runs the end animations of the old items before the adapter change
     */
    public static final int ADAPTERCHANGE_MODE_END_ANIMATIONS = 1;

    /**
     * runs only the start animations of the new items, better for items which do not have
     * end animation implementations
     */
    public static final int ADAPTERCHANGE_MODE_START_ANIMATIONS = 2;

    /**
     * runs the end animations of the old items and the start animations of the new items
     * (default)
     */
    public static final int ADAPTERCHANGE_MODE_ENDSTART_ANIMATIONS = 3;

    /**
     * defines callbacks which fire when the adapter is set and changed
     */
    public interface OnAdapterListener {
        public void onSetAdapter(Adapter adapter);

        public void onAdapterChange(Adapter oldAdapter, Adapter newAdapter);

        public void onAdapterChanged();
    }

    public interface IAnimatableListViewItem {
        public boolean isDeviceRotationAnimatable();

        public Animation getAnimDeviceRotation(int displayRotation, int oldRotation, int newRotation, int note);

        public boolean isAdapterChangeEndAnimatable();

        public Animation getAdapterChangeEndAnimation(int displayWidth, int displayHeight);

        public boolean isAdapterChangeStartAnimatable();

        public Animation getAdapterChangeStartAnimation(int displayWidth, int displayHeight);
    }

    /**
     * notified when the list has been scrolled
     */
    public static interface OnScrollChangedListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private static final int DEFAULT_BACKGROUND_COLOR = 0xFF333333;
    private ListAdapter m_listAdapter;
    private ListAdapterItemSizes m_adapterItemSizes;
    private int m_colorBackground = DEFAULT_BACKGROUND_COLOR;
    private Adapter m_adapter;
    private int m_firstItemPosition;
    private int m_lastItemPosition;
    private int m_itemsInAdapter;

    /**
     * controls the vertical margin, which is set from top and bottom of the
     * child views
     */
    private int m_vertChildMargin = DEFAULT_DISTANCE_BETWEEN_ITEMS_VERT_DIP;
    private int[] m_heightsOfChildren;
    private int[] m_columnTopOffsets;
    private int[] m_columnBottomOffsets;
    private MultipleTypeRecycleBin m_recycleBin;
    private AlphaAnimation m_animFadingIn;
    private AlphaAnimation m_animFadingOut;

    private Drawable m_overScrollHeader;
    private Drawable m_overScrollFooter;

    /**
     * the negative vertical scroll position of the list
     */
    private int m_listScrollTop;

    /**
     * shared temporary rect
     */
    private Rect m_rect = new Rect();

    private BooleanPointer m_boolean = new BooleanPointer();

    /* package */ int m_layoutMode;
    /* package */ int m_specificPosition;
    /* package */ int m_selectedItemPosition;
    /* package */ boolean m_movingListAllowed;

    /**
     * countdown, if it reaches zero
     * the adapter switch happens
     */
    private int m_countAdapterEndAnimations = 0;
    private Animation.AnimationListener m_adapterEndAnimationListener;

    /**
     * if set, the start animations of the new adapter's items
     * are started on the next layout
     */
    private boolean m_inNextLayoutSetStartAnimations = false;

    private boolean m_blockLayoutRequests = false;
    private int m_adapterSwitchMode = ADAPTERCHANGE_MODE_ENDSTART_ANIMATIONS;

    private SmoothRotation m_smoothRotation;
    private float m_rotAngleFrom;
    private int m_rotChange;

    private OnAdapterListener m_adapterListener;

    /**
     * controls if the fading image header / footer are active
     */
    private boolean m_fadingFooterHeaderEnabled = false;

    private static final int DEFAULT_FADING_TIME = 500;
    private Drawable m_nextOverScrollHeader;
    private Drawable m_nextOverScrollFooter;

    /**
     * lays out the child below the given offset
     */
    private static final int ADD_CHILD_BELOW = 0;

    /**
     * lays out the child above the given offset
     */
    private static final int ADD_CHILD_ABOVE = 1;

    /**
     * centers the child vertically, shifted by the given offset
     */
    private static final int ADD_CHILD_CENTER = 2;

    /**
     * The adapter which should be displayed for next
     * when the end animation are finished
     */
    private Adapter m_nextAdapter;
    private int m_desiredColumnWidth = 0;
    private int m_columns;
    private int m_columnWidth;
    private int m_gravity;
    private boolean m_waitForOnSizeChanged;
    private Runnable m_requestLayout = new Runnable() {

        @Override
        public void run() {
            if (!m_waitForOnSizeChanged) {
                ListView.this.requestLayout();
            }
        }
    };
    private boolean m_ignoreClickable;
    private boolean m_backgroundFixed = true;
    private Drawable m_backgroundDrawable;
    private boolean m_rotStart;
    private boolean m_adapterIsSwitching = false;

    /**
     * the registered scroll listeners
     */
    private ArrayList<OnScrollChangedListener> mOnScrollListeners;

    public ListView(Context context) {
        super(context);
        initListView(context);
    }

    private void initListView(Context context) {
        setClickable(true);
        setFocusableInTouchMode(true);
        setAlwaysDrawnWithCacheEnabled(false);
        setWillNotDraw(false);
        m_recycleBin = new MultipleTypeRecycleBin(this);
        m_vertChildMargin = ViewHelper.dipToPix(context, DEFAULT_DISTANCE_BETWEEN_ITEMS_VERT_DIP);
        m_adapterEndAnimationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each finished end animation decrements the counter. The switch is posted, not
                // run here, so it does not happen inside animation callbacks during drawing.
                m_countAdapterEndAnimations--;
                if (m_countAdapterEndAnimations == 0 && m_nextAdapter != null) {
                    post(new Runnable() {

                        @Override
                        public void run() {
                            // END_ANIMATIONS mode skips the start animations of the new items.
                            if (m_adapterSwitchMode == ADAPTERCHANGE_MODE_START_ANIMATIONS || m_adapterSwitchMode == ADAPTERCHANGE_MODE_ENDSTART_ANIMATIONS) {
                                m_inNextLayoutSetStartAnimations = true;
                            }
                            switchAdapter(m_nextAdapter);
                            m_nextAdapter = null;
                        }
                    });
                }
            }
        };
        m_smoothRotation = new SmoothRotation(this);
        setNumberOfColumns(1, false);
    }

    /**
     * Posts a layout request, which is skipped while waiting for onSizeChanged.
     */
    private final void postRequestLayout() {
        post(m_requestLayout);
    }

    /**
     * Controls the behavior of the background drawing.
     * <p/>
     * If this flag is set to false the background drawable
     * scrolls with the items in the list view.
     * <p/>
     * Default is true
     * 
     * @param fixed
     */
    public void setBackgroundFixed(boolean fixed) {
        m_backgroundFixed = fixed;
        if (fixed && m_backgroundDrawable != null) {
            m_backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Adds a callback for the Adapter
     * 
     * @param l
     */
    public void setOnAdapterListener(OnAdapterListener l) {
        m_adapterListener = l;
    }

    /**
     * If set greater than zero,
     * the ListView will guess the number of columns automatic.
     * The given width represents the approximated desired width of one item
     * 
     * @param desiredColumnWidth
     */
    public void setDynamicNumberOfColumns(int desiredColumnWidth) {
        m_desiredColumnWidth = desiredColumnWidth;
    }

    protected void onNumbersOfColumnsChanged(int oldNumber, int newNumber) {

    }

    private void setNumberOfColumns(int columns, boolean preserveHeights) {
        int oldNumber = m_columns;
        // The arrays only ever grow. A smaller column count reuses the old arrays, and entries
        // past m_columns are ignored.
        if (m_columnTopOffsets == null || m_columnTopOffsets.length < columns) {
            int[] lastTopOffsets = m_columnTopOffsets;
            int[] lastBottomOffsets = m_columnBottomOffsets;
            m_columnTopOffsets = new int[columns];
            m_columnBottomOffsets = new int[columns];
            if (lastTopOffsets != null) {
                for (int i = 0; i < lastTopOffsets.length; i++) {
                    m_columnTopOffsets[i] = lastTopOffsets[i];
                    m_columnBottomOffsets[i] = lastBottomOffsets[i];
                }
            }
        }
        if (!preserveHeights) {
            for (int i = 0; i < columns; i++) {
                m_columnTopOffsets[i] = 0;
                m_columnBottomOffsets[i] = 0;
            }
        } else {
            // New columns start at the lowest current top offset, so they are filled first by
            // fillListUp and fillListDown.
            int minTopOffset = m_columnTopOffsets[getColumnIdxMinTopOffset()];
            for (int i = m_columns; i < columns; i++) {
                m_columnTopOffsets[i] = minTopOffset;
                m_columnBottomOffsets[i] = minTopOffset;
            }
        }
        m_columns = columns;
        if (oldNumber != columns) {
            onNumbersOfColumnsChanged(oldNumber, columns);
        }
    }

    private void resetColumns() {
        for (int i = 0; i < m_columns; i++) {
            m_columnBottomOffsets[i] = m_columnTopOffsets[i] = 0;
        }
    }

    public void setDefaultVerticalChildMargin(int verticalChildMargin) {
        m_vertChildMargin = verticalChildMargin;
    }

    protected boolean recycleOnMeasure() {
        return true;
    }

    protected final int measureHeightOfChildren(int startPosition, int endPosition) {
        if (m_adapter == null) {
            return 0;
        }

        if (endPosition == -1) {
            endPosition = m_adapter.getCount() - 1;
        }

        int height = 0;

        MultipleTypeRecycleBin recycleBin = m_recycleBin;
        boolean recyle = recycleOnMeasure();
        BooleanPointer isScrap = m_boolean;
        View child;
        int[] columns = new int[m_columns];
        int childHeight;

        boolean measure;
        // Before a real measurement the size is below 5px, and measuring children at that width
        // would cache wrong heights. 0 is returned instead.
        if (getMeasuredWidth() < 5 || getMeasuredHeight() < 5) {
            return 0;
        }
        for (int i = startPosition; i <= endPosition; i++) {
            // m_heightsOfChildren must hold at least endPosition+1 entries. The caller passes -1
            // to mean the last adapter item.
            if (m_heightsOfChildren[i] != INVALID_HEIGHT) {
                childHeight = m_heightsOfChildren[i];
            } else {
                if (m_adapterItemSizes != null) {
                    // use first the pregiven adapter item sizes
                    childHeight = m_heightsOfChildren[i] = m_adapterItemSizes.getHeight(i) + m_vertChildMargin;
                } else {
                    measure = false;
                    child = getActiveChild(i);
                    if (child == null) {
                        child = obtainView(i, isScrap, false);
                        MultipleTypeLayoutParams params = getLayoutParams(child);
                        params.viewType = m_adapter.getItemViewType(i);
                        // The temporary view made for measuring goes back to the scrap heap, so a
                        // later layout can reuse it.
                        if (recyle && recycleBin.shouldRecycleViewType(params.viewType)) {
                            recycleBin.addScrapView(child);
                        }
                        measure = true;
                    } else {
                        MultipleTypeLayoutParams params = getLayoutParams(child);
                        params.viewType = m_adapter.getItemViewType(i);
                    }
                    if (measure) {
                        child.forceLayout();
                        measureChild(child, getLayoutParams(child));
                    }
                    childHeight = m_heightsOfChildren[i] = child.getMeasuredHeight() + getChildMarginVertical(child);
                }
            }
            // This simulates the column packing of fillListDown. Each height goes to the currently
            // shortest column, and the tallest column gives the total.
            columns[getColumnIdxMinBottomOffset(columns)] += childHeight;
        }

        for (int i = 0; i < m_columns; i++) {
            height = Math.max(height, columns[i]);
        }

        return height;
    }

    public int getMaxHeight() {
        // -1 to measure all
        int height = measureHeightOfChildren(0, -1);
        height += getScrollPaddingTop() + getScrollPaddingBottom();
        return height;
    }

    protected final View getActiveChild(int position) {
        if (position < m_firstItemPosition || position > m_lastItemPosition) {
            return null;
        }
        // Children are added at index 0 when placed below and at the end when placed above, so the
        // child order is reversed against adapter order. Example: first=3, last=5, three children;
        // position 3 maps to index 2 and position 5 to index 0.
        return getChildAt(getChildCount() - 1 - position + m_firstItemPosition);
    }

    @Override
    public int getFirstVisiblePosition() {
        return m_firstItemPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        return m_lastItemPosition;
    }

    public final int getBackgroundColor() {
        return m_colorBackground;
    }

    /**
     * Returns the number of items in the next adapter, or else in the current one.
     * 
     * @return
     */
    protected final int getItemsInAdapter() {
        return m_nextAdapter != null ? m_nextAdapter.getCount() : m_adapter != null ? m_adapter.getCount() : 0;
    }

    @Override
    public final Adapter getAdapter() {
        return m_nextAdapter == null ? m_adapter : m_nextAdapter;
    }

    @Override
    public View getSelectedView() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void setSelection(int position) {
        throw new UnsupportedOperationException("Not supported");

    }

    @Override
    public int getSelectedItemPosition() {
        return m_selectedItemPosition;
    }

    public void clearSelection() {
        m_selectedItemPosition = -1;
    }

    /**
     * Discards all view and smoothly changes the adapter
     * without screwing up the current list spatiation.
     * This method runs only in the the main thread.
     * In opposite to the other method signature
     * ADAPTERCHANGE_MODE_ENDSTART_ANIMATIONS is used
     * 
     * @param adapter
     *            The used adapter
     */
    @Override
    public final void setAdapter(Adapter adapter) {
        setAdapter(adapter, ADAPTERCHANGE_MODE_ENDSTART_ANIMATIONS);
    }

    private void debugDescendantBug() {
        View focus = getFocusedChild();
        if (focus != null) {
            focus.getFocusedRect(m_rect);
            offsetDescendantRectToMyCoords(focus, m_rect);
        }
    }

    /**
     * Switches smoothly between the adapter
     * 
     * @param adapter
     *            the used adapter
     * @param changeMode
     *            one of ADAPTERCHANGE_MODE_*
     */
    public void setAdapter(Adapter adapter, int changeMode) {
        // The adapter may only change on the thread that owns the main Looper. Any other thread
        // throws.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Somebody tries to change the adapter in a non-ui-thread");
        }
        // Calls made while a switch is in progress are dropped, not queued.
        if (m_adapterIsSwitching) {
            return;
        }

        ViewHelper.closeOpenIME(getContext(), this);
        m_recycleBin.clearFocusAndRemoveDetachedView();

        // A null adapter detaches the current one without animations and leaves
        // m_adapterIsSwitching as it was.
        if (adapter == null) {
            Log.w(getClass(), "oh oh, normally i would die but trying to clean my stuff up");
            if (m_adapter != null) {
                m_adapter.unregisterDataSetObserver(m_dataObserver);
            }
            clear();
            m_nextAdapter = null;
            m_adapter = null;
            m_adapterItemSizes = null;
            m_listAdapter = null;

            return;
        }

        // This flag is cleared only by switchAdapter with a non-null adapter, which may happen
        // later in a posted runnable after the end animations.
        m_adapterIsSwitching = true;

        if (m_adapterListener != null) {
            m_adapterListener.onSetAdapter(adapter);
        }
        m_adapterSwitchMode = changeMode;

        if (m_adapter == null) {
            /* the first adapter is always switched directly */
            m_adapterSwitchMode = ADAPTERCHANGE_MODE_NO_ANIMATIONS;
            switchAdapter(adapter);
            return;
        }

        m_nextAdapter = adapter;
        switch (changeMode) {
            case ADAPTERCHANGE_MODE_NO_ANIMATIONS:
                m_nextAdapter = null;
                switchAdapter(adapter);
                break;
            case ADAPTERCHANGE_MODE_ENDSTART_ANIMATIONS:
            case ADAPTERCHANGE_MODE_END_ANIMATIONS:
                // If no child has an end animation, the counter would never reach zero, so the
                // switch happens immediately.
                if (!setAdatperEndAnimations()) {
                    m_inNextLayoutSetStartAnimations = true;
                    switchAdapter(adapter);
                    m_nextAdapter = null;
                }
                break;
            case ADAPTERCHANGE_MODE_START_ANIMATIONS:
                m_inNextLayoutSetStartAnimations = true;
                m_nextAdapter = null;
                switchAdapter(adapter);
                break;
        }
        return;
    }

    /**
     * Defines how a child will setup an animation when
     * the adapter change needs the views to be screwed up
     * 
     * @param child
     *            the View which should animate
     * @return the animation
     */
    protected Animation getAdapterChangeEndAnimation(View child) {
        // This picks a random tilt in [-45, 45) degrees. The target lies outside the view,
        // enlarged by twice the angle plus 50px, so a rotated child leaves fully.
        float rot = -45f + MathUtils.nextRandomFloat() * 90;
        /* add 2*x just in case */
        int someExtraSpace = Math.abs((int) ((2f) * rot)) + 50;
        Vec2DInt toPos = MathUtils.getRandomOuterPos(getWidth() + someExtraSpace, getHeight() + someExtraSpace,
                child.getWidth(), child.getHeight());
        RotTransAnimation res = new RotTransAnimation(0, toPos.x, 0, toPos.y, 0, rot, 0, 0);
        // Duration is 500–999 ms and start delay 0–499 ms, per the ranges nextRandomInt(500)
        // suggests.
        res.setDuration(500 + MathUtils.nextRandomInt(500));
        res.setInterpolator(new AnticipateInterpolator(.5f + MathUtils.nextRandomFloat() * 5));
        res.setStartOffset(MathUtils.nextRandomInt(500));
        return res;
    }

    /**
     * If there are some items which should follow an animation when they are
     * refreshed by the adapter, override this method,
     * 
     * @param child
     * @return
     */
    protected Animation getAdapterChangeStartAnimation(View child) {
        float rot = -45f + MathUtils.nextRandomFloat() * 90;
        /* add 2*x just in case */
        int someExtraSpace = Math.abs((int) ((2f) * rot)) + 50;
        Vec2DInt fromPos = MathUtils.getRandomOuterPos(getWidth() + someExtraSpace, getHeight() + someExtraSpace,
                child.getWidth(), child.getHeight());
        RotTransAnimation res = new RotTransAnimation(fromPos.x, 0, fromPos.y, 0, rot, 0, 0, 0);
        res.setDuration(500 + MathUtils.nextRandomInt(500));
        res.setInterpolator(new OvershootInterpolator(.5f + MathUtils.nextRandomFloat() * 5));
        res.setStartOffset(MathUtils.nextRandomInt(500));
        return res;
    }

    /**
     * Sets the end animations for the old adapter
     * and returns true, if an animation was set (which
     * sets m_countAdapterEndAnimations to more than zero)
     * 
     * @return true if there happened an animations or false if not
     */
    protected boolean setAdatperEndAnimations() {
        int countAdapterEndAnimations = getChildCount();
        // The counter starts at the child count and is decremented for children that opt out. It
        // must be set before any animation is started, so early ends are counted correctly.
        m_countAdapterEndAnimations = countAdapterEndAnimations;
        View child;
        Animation newAnimation;
        for (int i = 0; i < countAdapterEndAnimations; i++) {
            child = getChildAt(i);
            newAnimation = null;
            if (child instanceof IAnimatableListViewItem) {
                IAnimatableListViewItem animatedChild = (IAnimatableListViewItem) child;
                if (!animatedChild.isAdapterChangeEndAnimatable()) {
                    m_countAdapterEndAnimations--;
                    continue;
                }
                newAnimation = animatedChild.getAdapterChangeEndAnimation(getWidth(), getHeight());
            }
            if (newAnimation == null) {
                newAnimation = getAdapterChangeEndAnimation(child);
            }
            // The animation fills after, so a child stays at its end position until clear removes
            // it.
            newAnimation.setFillAfter(true);
            newAnimation.setAnimationListener(m_adapterEndAnimationListener);
            child.startAnimation(newAnimation);
        }
        return m_countAdapterEndAnimations < 1 ? false : true;
    }

    /**
     * Set the start animations for the new adapter
     */
    protected boolean setAdapterStartAnimations() {
        int countAdapterStartAnimations = getChildCount();
        View child;
        Animation newAnimation;
        for (int i = 0; i < countAdapterStartAnimations; i++) {
            child = getChildAt(i);
            newAnimation = null;
            if (child instanceof IAnimatableListViewItem) {
                IAnimatableListViewItem animatedChild = (IAnimatableListViewItem) child;
                if (!animatedChild.isAdapterChangeStartAnimatable()) {
                    // Only the return value counts; no listener tracks start animations.
                    countAdapterStartAnimations--;
                    continue;
                }
                newAnimation = animatedChild.getAdapterChangeStartAnimation(getWidth(), getHeight());
            }
            if (newAnimation == null) {
                newAnimation = getAdapterChangeStartAnimation(child);
            }
            newAnimation.setFillAfter(true);
            child.startAnimation(newAnimation);
        }
        return countAdapterStartAnimations < 1 ? false : true;
    }

    private void clear() {
        m_smoothRotation.clear();
        // stop all running child animations
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            getChildAt(i).clearAnimation();
        }
        removeAllViewsInLayout();
        clearDisappearingChildren();
        scrollToTop();
        clearSelection();
        m_recycleBin.clear();
    }

    /**
     * resets all current views and offsets
     * and installs the new adapter
     * 
     * @param adapter
     *            the new adapter
     */
    private final void switchAdapter(Adapter adapter) {
        onAdapterChange(m_adapter, adapter);

        /*
         * keeps the floating background continuous
         * across adapter changes
         */
        mFloatingBGExtraOffset = getScrollY() + mFloatingBGExtraOffset + getScrollPaddingTop();
        // clear must run after the offset is taken, because it scrolls to top.
        clear();
        resizeColumns(false);

        m_specificPosition = -1;
        m_selectedItemPosition = -1;
        m_layoutMode = LAYOUT_MODE_NORMAL;
        if (m_dataObserver == null) {
            m_dataObserver = new AdapterDataSetObserver();
        }
        if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_dataObserver);
        }
        m_adapter = adapter;
        if (m_adapter != null) {
            setFocusableInTouchMode(true);
            m_adapterItemSizes = adapter instanceof ListAdapterItemSizes ? (ListAdapterItemSizes) adapter : null;
            m_listAdapter = m_adapter instanceof ListAdapter ? (ListAdapter) m_adapter : null;

            m_adapter.registerDataSetObserver(m_dataObserver);
            m_itemsInAdapter = m_adapter.getCount();

            // The heights array only grows. Entries past the item count are left as they are and
            // never read.
            if (m_heightsOfChildren == null || m_heightsOfChildren.length < m_itemsInAdapter) {
                m_heightsOfChildren = new int[m_itemsInAdapter];
            }
            for (int i = 0; i < m_itemsInAdapter; i++) {
                m_heightsOfChildren[i] = INVALID_HEIGHT;
            }

            m_recycleBin.setViewTypeCount(adapter.getViewTypeCount());

            // The observer is registered and the heights are reset before layout, because the
            // layout reads m_heightsOfChildren.
            layoutChildren();
            onAdapterChanged();
            m_adapterIsSwitching = false;
        }
    }

    public boolean isAdapterSwitching() {
        return m_adapterIsSwitching;
    }

    protected final void scrollToTop() {
        // Scrolling to the negative top padding places the padding above the first child. last=-1
        // with first=0 means no item is laid out.
        scrollTo(0, -getScrollPaddingTop());
        m_firstItemPosition = 0;
        m_lastItemPosition = -1;
    }

    protected void onAdapterChange(Adapter oldAdapter, Adapter newAdapter) {
        if (m_adapterListener != null) {
            m_adapterListener.onAdapterChange(oldAdapter, newAdapter);
        }
    }

    protected void onAdapterChanged() {
        if (m_adapterListener != null) {
            m_adapterListener.onAdapterChanged();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        m_colorBackground = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_backgroundDrawable != null) {
            int scrollY = this.getScrollY();
            if (m_backgroundFixed) {
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                canvas.translate(getScrollX(), scrollY);
                m_backgroundDrawable.draw(canvas);
                canvas.restore();
            } else {
                int h = getMeasuredHeight();
                int mod = m_backgroundDrawable.getIntrinsicHeight();
                // The background pattern repeats every intrinsic height, so the offset is taken
                // modulo that height. Example: extra=0, scrollY=1030, intrinsic height 256 gives
                // bgOffset 6. A drawable with no intrinsic height gives 0 or -1 here.
                int bgOffset = (mFloatingBGExtraOffset + scrollY) % mod;
                m_backgroundDrawable.setBounds(0, bgOffset, getMeasuredWidth(), bgOffset + h);
                canvas.save(Canvas.MATRIX_SAVE_FLAG);
                // This reduces to scrollY - bgOffset. The canvas moves by whole tiles and the
                // bounds give the remainder.
                canvas.translate(0, -mFloatingBGExtraOffset + (mFloatingBGExtraOffset + scrollY) - bgOffset);
                m_backgroundDrawable.draw(canvas);
                canvas.restore();
            }
        } else {
            canvas.drawColor(m_colorBackground);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            if (m_backgroundDrawable != null && m_backgroundFixed) {
                m_backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
        }
        // During a rotation, layout waits for onSizeChanged. The request is posted, and
        // m_requestLayout drops it while the wait lasts.
        if (m_waitForOnSizeChanged) {
            postRequestLayout();
        } else {
            layoutChildren();
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable bg) {
        m_backgroundDrawable = bg;
        if (m_backgroundDrawable != null) {
            if (bg instanceof BitmapDrawable) {
                // bitmaps are always repeated
                ((BitmapDrawable) bg).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            m_backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Checks, if the children cover more than the height of the view
     * 
     * @return false if all items are shown and fit into the view, true otherwise
     */
    protected boolean isViewFilled() {
        boolean filled = true;
        // The view can only be unfilled when every adapter item has a child. Otherwise it counts
        // as filled.
        if (getChildCount() >= m_itemsInAdapter) {
            int height = m_columnBottomOffsets[getColumnIdxMaxBottomOffset()]
                    - m_columnTopOffsets[getColumnIdxMaxTopOffset()];

            if (height <= getHeight() - getScrollPaddingTop() - getScrollPaddingBottom()) {
                filled = false;
            }

        }
        return filled;
    }

    /**
     * Layout requests are ignored while the children are laid out
     */
    @Override
    public void requestLayout() {
        if (!m_blockLayoutRequests) {
            super.requestLayout();
        }
    }

    protected void layoutChildren() {
        // Saving the previous flag lets a nested call return early without clearing the outer
        // block in finally.
        boolean blockLayoutRequests = m_blockLayoutRequests;

        // A view only a few pixels high would make fillListDown create no useful children, so
        // layout is skipped.
        if (blockLayoutRequests || getHeight() <= 5) {
            Log.d(getClass(), "______________got blocked ___________");

            return;
        }
        m_blockLayoutRequests = true;

        try {
            invalidate();

            if (m_adapter == null) {
                return;
            }

            int childCount = getChildCount();
            View focusLayoutRestoreView = null;

            /*
             * keep the focused view while the children are laid out again
             */
            View focusedChild = getFocusedChild();
            if (focusedChild != null) {
                focusLayoutRestoreView = findFocus();
                if (focusLayoutRestoreView != null) {
                    // The focused view is marked as temporarily detached while children are
                    // detached and reattached. It is restored and refocused after layout.
                    focusLayoutRestoreView.onStartTemporaryDetach();
                }
                requestFocus();
            }

            switch (m_layoutMode) {
                case LAYOUT_MODE_NORMAL:
                    if (childCount == 0) {
                        // this is done on initial launch
                        // and will initialize the view, we start
                        // with zero and start building them from the top
                        m_lastItemPosition = m_firstItemPosition - 1;

                        // Positions beyond the adapter after a data change are reset to the top.
                        if (m_firstItemPosition >= m_itemsInAdapter) {
                            scrollToTop();
                        }
                        fillListDown(m_listScrollTop, false);
                        View firstChild = getFirstChild();
                        if (firstChild != null) {
                            onTop(firstChild);
                        }
                    } else {

                        /*
                         * recycle the children which scrolled out of the view
                         */
                        removeNonVisibleViews(m_listScrollTop);

                        fillList(m_listScrollTop, false);
                    }
                    if (m_inNextLayoutSetStartAnimations) {
                        setAdapterStartAnimations();
                        m_inNextLayoutSetStartAnimations = false;
                    }

                    // Children asked for a new layout during the pass, so they are measured again.
                    if (isLayoutRequested()) {
                        measurePositionAndFillIfNeeded(m_listScrollTop);
                    }

                    m_layoutMode = LAYOUT_MODE_NORMAL;
                    break;

                case LAYOUT_MODE_SYNC:
                    int idx;
                    for (idx = 0; idx < childCount; idx++) {
                        // Every child is scrapped and the list is rebuilt downward from the stored
                        // top offsets. The first position and scroll stay, so the list keeps its
                        // place.
                        m_recycleBin.addScrapView(getChildAt(idx));
                    }
                    detachAllViewsFromParent();

                    m_lastItemPosition = m_firstItemPosition - 1;

                    if (m_firstItemPosition >= m_itemsInAdapter) {
                        // invalid situation, cannot determine last item.
                        scrollToTop();
                        resetColumns();
                    } else {
                        // sync the bottom offsets to the tops
                        for (idx = 0; idx < m_columns; idx++) {
                            m_columnBottomOffsets[idx] = m_columnTopOffsets[idx];
                        }
                    }
                    fillListDown(m_listScrollTop, false);
                    m_layoutMode = LAYOUT_MODE_NORMAL;
                    break;

                case LAYOUT_MODE_SPECIFIC:
                    for (int i = 0; i < childCount; i++) {
                        m_recycleBin.addScrapView(getChildAt(i));
                    }

                    detachAllViewsFromParent();

                    scrollToTop();
                    fillSpecific(m_specificPosition);

                    m_movingListAllowed = true;

                    m_layoutMode = LAYOUT_MODE_NORMAL;

                    break;
                case LAYOUT_MODE_ROTATION:
                    // Only the first layout of a rotation measures and starts the animation. Later
                    // layouts just step it.
                    if (m_rotStart) {
                        m_smoothRotation.updateCurrentRotViews();

                        /*
                         * after the rotation the top offsets need to be recalculated,
                         * the known heights of the items are kept
                         */
                        measurePositionAndFillIfNeeded(m_listScrollTop);

                        m_smoothRotation.startRotAnimation(m_rotChange, m_rotAngleFrom, getWidth(), getHeight(),
                                getScrollX(), m_listScrollTop);
                        m_rotStart = false;
                    }
                    /*
                     * keep requesting layouts while the rotation animation runs
                     */
                    if (m_smoothRotation.layout()) {
                        postRequestLayout();
                    } else {
                        m_layoutMode = LAYOUT_MODE_NORMAL;
                        onRotated();
                        postRequestLayout();
                    }
            }

            if (focusLayoutRestoreView != null && focusLayoutRestoreView.getWindowToken() != null) {
                focusLayoutRestoreView.requestFocus();
                focusLayoutRestoreView.onFinishTemporaryDetach();
            }
        }
        finally {
            if (!blockLayoutRequests) {
                m_blockLayoutRequests = false;
            }
        }
    }

    /**
     * Called when the rotation animation has finished
     */
    protected void onRotated() {}

    /**
     * Extra space kept above the children of the list.
     * 
     * @return
     */
    protected int getScrollPaddingTop() {
        return 0;
    }

    protected int getScrollPaddingBottom() {
        return 0;
    }

    protected int getScrollPaddingLeft() {
        return 0;
    }

    protected int getScrollPaddingRight() {
        return 0;
    }

    /**
     * Fills the list with some views starting with a specific
     * position in slot zero
     * 
     * @param specificItemPosition
     */
    private void fillSpecific(int specificItemPosition) {
        if (specificItemPosition == -1) {
            return;
        }

        resetColumns();
        View specificItem = obtainView(specificItemPosition, m_boolean, false);

        addMeasureAndLayoutChild(
                /* this is the top child */
                specificItem, specificItemPosition, ADD_CHILD_CENTER,
                /* on or at the top offset */
                -getScrollPaddingTop(),
                /* in slot zero */
                0, m_boolean.val, true, 0);

        MultipleTypeLayoutParams params = getLayoutParams(specificItem);
        m_columnTopOffsets[0] = specificItem.getTop() - params.topMargin;
        m_columnBottomOffsets[0] = specificItem.getBottom() + params.bottomMargin;

        // sync all columns and set them to the first

        for (int i = 1; i < m_columns; i++) {
            m_columnTopOffsets[i] = m_columnBottomOffsets[i] = m_columnTopOffsets[0];
        }
        m_lastItemPosition = m_firstItemPosition = m_specificPosition;
        fillList(m_listScrollTop, true);

        if (m_specificPosition == 0) {
            onTop(getFirstChild());
        }
        else if (m_specificPosition == m_itemsInAdapter - 1) {
            onBottom(getLastChild());
        }
    }

    protected void onChildHeightChanged(int oldHeight, int newHeight) {

    }

    /**
     * Measures all views and moves the list if views
     * are hidden because of the empty space above the top view.
     */
    protected void measurePositionAndFillIfNeeded(int offset) {
        int childCount = getChildCount();
        if (childCount < 1) {
            return;
        }

        int idx, childHeightMarginVert, childMarginVert, childWidth, childHeight, i, left, top, delta, newBottom;
        MultipleTypeLayoutParams params;
        View child;

        int toIdx, fromIdx, columnMinTopOffet;
        // The layout runs upward from index 0 only when the list may move, the last item is shown
        // and the content overflows the view. Otherwise it runs downward from the top offsets.
        boolean down = !(m_movingListAllowed && m_lastItemPosition == m_itemsInAdapter - 1 && isViewFilled());
        if (down) {
            // When going down, each column restarts at its top offset, so the bottoms are rebuilt
            // from the newly measured heights.
            for (i = 0; i < m_columns; i++) {
                m_columnBottomOffsets[i] = m_columnTopOffsets[i];
            }
            fromIdx = childCount - 1;
            toIdx = -1;
        } else {
            fromIdx = 0;
            toIdx = childCount;
        }
        for (idx = fromIdx; idx != toIdx; idx += down ? -1 : 1) {
            columnMinTopOffet = down ? getColumnIdxMinBottomOffset() : getColumnIdxMinTopOffset();
            child = getChildAt(idx);
            params = getLayoutParams(child);
            measureChild(child, params);

            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            childMarginVert = getChildMarginVertical(child);
            childHeightMarginVert = childHeight + childMarginVert;
            // The bottom-most child is handled first going up. The shift keeps the list bottom
            // aligned with the view bottom after a height change.
            if (!down && idx == 0) {
                delta = childHeightMarginVert - m_heightsOfChildren[child.getId()];
                /* the list has to reach the bottom of the view after the height change */
                newBottom = m_columnBottomOffsets[params.column] + delta + getScrollPaddingBottom();

                // If the new bottom would leave a gap above the view's lower edge, delta is
                // enlarged so the list reaches it. Example: offset=-100, height=800, newBottom=850
                // leaves no gap; newBottom=850 with offset=-200 adds 150.
                if (newBottom < -offset + getHeight()) {
                    delta += -offset + getHeight() - newBottom;
                }

                /* move all columns by delta */
                for (i = 0; i < m_columns; i++) {
                    // The top and bottom of each column are collapsed onto the shifted bottom, and
                    // the upward pass then subtracts each child's height from the top.
                    m_columnTopOffsets[i] = m_columnBottomOffsets[i] = m_columnBottomOffsets[i] + delta;
                }
                if (delta != 0) {
                    // sync the offset
                    onListMoved(delta);
                }
            }
            if (m_heightsOfChildren[child.getId()] != childHeightMarginVert) {
                onChildHeightChanged(m_heightsOfChildren[child.getId()], childHeightMarginVert);
                m_heightsOfChildren[child.getId()] = childHeightMarginVert;
            }
            // Children are placed in the column chosen by min top or bottom, not their previous
            // column, so columns can rebalance here.
            left = columnMinTopOffet * m_columnWidth;

            if (down) {
                top = m_columnBottomOffsets[columnMinTopOffet] + params.topMargin;
            } else {
                top = m_columnTopOffsets[columnMinTopOffet] - params.bottomMargin - childHeight;
            }
            child.layout(left, top, left + childWidth, top + childHeight);
            params.column = columnMinTopOffet;
            if (down) {
                m_columnBottomOffsets[columnMinTopOffet] += childHeightMarginVert;
            } else {
                m_columnTopOffsets[columnMinTopOffet] -= childHeightMarginVert;
            }
        }
        if (down) {
            if (m_lastItemPosition == m_itemsInAdapter - 1) {
                onBottom(getLastChild());
            }
        }
        if (m_firstItemPosition == 0) {
            onTop(getFirstChild());
        }
        // Measuring may have shrunk the content, so any gaps are filled again.
        fillList(m_listScrollTop, true);
    }

    private void removeNonVisibleViews(int offset) {
        int childCount = getChildCount();
        View child;
        // Top children are removed only while the child count is above one, so at least one child
        // always remains as the anchor for filling.
        if (m_lastItemPosition != m_itemsInAdapter && childCount > 1) {
            /*
             * remove the top views if necessary
             */
            child = getFirstChild();
            int viewHeight;
            // This uses the margin-inclusive bottom, so a child is removed only once it and its
            // margin are fully above the view.
            while (child != null && getChildBottom(child) + offset < 0) {

                if (m_recycleBin.shouldRecycleView(child)) {
                    detachViewFromParent(child);
                    m_recycleBin.addScrapView(child);
                } else {
                    removeViewInLayout(child);
                }

                childCount--;

                viewHeight = getChildHeight(child);
                // This assumes the column of the removed child gets its top moved down by exactly
                // its height plus margins.
                m_columnTopOffsets[getLayoutParams(child).column] += viewHeight;
                m_firstItemPosition++;
                if (childCount > 1) {
                    child = getFirstChild();
                }
                else {
                    child = null;
                }
            }
        }

        /*
         * remove the bottom views if necessary
         */
        if (m_firstItemPosition != 0 && childCount > 1) {
            child = getLastChild();
            int viewHeight;
            while (child != null && getChildTop(child) + offset > getHeight()) {

                if (m_recycleBin.shouldRecycleView(child)) {
                    detachViewFromParent(child);
                    m_recycleBin.addScrapView(child);
                } else {
                    removeViewInLayout(child);
                }

                childCount--;

                viewHeight = getChildHeight(child);
                m_columnBottomOffsets[getLayoutParams(child).column] -= viewHeight;
                m_lastItemPosition--;
                if (childCount > 1) {
                    child = getLastChild();
                }
                else {
                    child = null;
                }
            }
        }
    }

    /**
     * The most first view added to the list view.
     * This method is only for internal use by this class or
     * subclasses
     * 
     * @return
     */
    protected final View getFirstChild() {
        // The first adapter item among the children sits at the highest index, because views
        // placed above are appended at the end.
        return getChildAt(getChildCount() - 1);
    }

    /**
     * The most last view added to the list view.
     * return the child at the 0th index
     * This method is only for internal use by this class or
     * subclasses
     * 
     * @return
     */
    protected final View getLastChild() {
        // The last adapter item among the children sits at index 0, because views placed below are
        // inserted at the front.
        return getChildAt(0);
    }

    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.GONE) {
            m_recycleBin.clearFocusAndRemoveDetachedView();
        }
        super.setVisibility(visibility);
    }

    /**
     * Obtains a view, either by recycling one or creating a view
     * 
     * @param position
     *            must be a position in the adapter range
     * @return returns a view representating position
     */
    private View obtainView(int position, BooleanPointer viewRecycled, boolean inThread) {
        // viewRecycled is true only when the adapter returned the given scrap view. Otherwise the
        // unused scrap view goes back to the scrap heap, and the returned one is added as new.
        viewRecycled.val = false;
        final View scrap = m_recycleBin.getScrapView(position);
        final View child;
        if (scrap != null) {
            if (m_listAdapter != null) {
                if (!inThread) {
                    /* no thread */
                    child = m_adapter.getView(position, scrap, this);
                } else {
                    // getViewInThread is used only with a ListAdapter and when inThread is set.
                    // Otherwise getView is used.
                    child = m_listAdapter.getViewInThread(position, scrap, this);
                }
            } else {
                child = m_adapter.getView(position, scrap, this);
            }
            if (child != scrap) {
                m_recycleBin.addScrapView(scrap);
            } else {
                viewRecycled.val = true;
                child.onFinishTemporaryDetach();
            }
        } else {
            child = m_adapter.getView(position, null, this);
            if (child == null) {
                throw new IllegalStateException("The ListView needs a new View for the position " + position
                        + ", but the adapter returns null. [in ListView(" + getId() + ", "
                        + String.valueOf(getClass()) + ") with Adapter("
                        + String.valueOf(m_adapter.getClass()) + ")]");
            }
            /*
             * the children need MultipleTypeLayoutParams
             */
            if (child.getLayoutParams() != null
                    && !(child.getLayoutParams() instanceof MultipleTypeLayoutParams)) {
                child.setLayoutParams(createLayoutParams());
            }
        }
        return child;
    }

    @Override
    public void getFocusedRect(Rect r) {
        View view = getSelectedView();
        if (view != null && view.getParent() == this) {
            // the focused rectangle of the selected view offset into the
            // coordinate space of this view.
            view.getFocusedRect(r);
            offsetDescendantRectToMyCoords(view, r);
        }
        else {
            // otherwise, just the norm
            super.getFocusedRect(r);
        }
    }

    /**
     * Overwrite this for events like "Im on top".
     * Called when the child of the first adapter item has been laid out.
     * 
     * @param topChild
     *            the most top child in the list
     */
    protected void onTop(View topChild) {

    }

    /**
     * Overwrite this for events like "Im on bottom".
     * Called when the child of the last adapter item has been laid out.
     * 
     * @param bottomChild
     *            the lowest added child (into the list)
     */
    protected void onBottom(View bottomChild) {}

    protected void onListMoved(int by) {}

    /**
     * Adds children below the bottom of the columns until
     * the bottom of the view is filled
     * 
     * @param offset
     *            the vertical offset
     */
    private void fillListDown(int offset, boolean inThread) {
        final int height = getHeight();
        View newBottomChild;
        int childHeight, left;
        int columnMinBottomOffset = getColumnIdxMinBottomOffset();
        // This fills the shortest column until it passes the view bottom or the adapter runs out.
        // offset is the negative scroll, which maps content y to view y.
        while (m_columnBottomOffsets[columnMinBottomOffset] + offset < height
                && m_lastItemPosition < m_itemsInAdapter - 1) {
            ++m_lastItemPosition;
            newBottomChild = obtainView(m_lastItemPosition, m_boolean, inThread);
            left = columnMinBottomOffset * m_columnWidth;

            addMeasureAndLayoutChild(
                    /* this child is the new child */
                    newBottomChild, m_lastItemPosition,
                    /* style of drawing means under the last child */
                    ADD_CHILD_BELOW,
                    /* bottom offset */
                    m_columnBottomOffsets[columnMinBottomOffset], left, m_boolean.val, true, columnMinBottomOffset);

            childHeight = getChildHeight(newBottomChild);
            m_columnBottomOffsets[columnMinBottomOffset] += childHeight;
            columnMinBottomOffset = getColumnIdxMinBottomOffset();

            if (m_lastItemPosition == m_itemsInAdapter - 1) {
                onBottom(newBottomChild);
            }
        }
    }

    /**
     * Adds children above the top of the columns until
     * the top of the view is filled
     * 
     * @param offset
     *            the vertical offset
     */
    private void fillListUp(int offset, boolean inThread) {
        View newTopCild;
        int childHeight, left;

        int columnMinTopOffset = getColumnIdxMinTopOffset();

        // This fills the column with the lowest top until it reaches y=0 in view terms or position
        // 0 is placed.
        while (m_columnTopOffsets[columnMinTopOffset] + offset > 0 && m_firstItemPosition > 0) {
            --m_firstItemPosition;
            newTopCild = obtainView(m_firstItemPosition, m_boolean, inThread);

            left = columnMinTopOffset * m_columnWidth;

            addMeasureAndLayoutChild(newTopCild, m_firstItemPosition,
                    /*
                     * indicate the top layouting (instead of the bottom),
                     * because we layout an child above an already existing one
                     */
                    ADD_CHILD_ABOVE,
                    // -------- use top offset direction ---|
                    m_columnTopOffsets[columnMinTopOffset], left, m_boolean.val, true, columnMinTopOffset);

            childHeight = getChildHeight(newTopCild);
            m_columnTopOffsets[columnMinTopOffset] -= childHeight;
            columnMinTopOffset = getColumnIdxMinTopOffset();

            if (m_firstItemPosition == 0) {
                onTop(newTopCild);
            }

        }
    }

    /**
     * Despite the name, this returns the column with the largest top offset, which is the lowest
     * top and so the first gap to fill when filling upward. On ties the lowest index wins, because
     * the loop runs downward with a strict comparison.
     */
    private int getColumnIdxMinTopOffset() {
        int minTopOffset = Integer.MIN_VALUE;
        int res = 0;
        for (int i = m_columns - 1; i >= 0; i--) {
            if (m_columnTopOffsets[i] > minTopOffset) {
                minTopOffset = m_columnTopOffsets[i];
                res = i;
            }
        }
        return res;
    }

    /**
     * Returns the column with the smallest top offset, the highest top. isViewFilled uses it to
     * get the full content span.
     */
    private int getColumnIdxMaxTopOffset() {
        int minTopOffset = Integer.MAX_VALUE;
        int res = 0;
        for (int i = m_columns - 1; i >= 0; i--) {
            if (m_columnTopOffsets[i] < minTopOffset) {
                minTopOffset = m_columnTopOffsets[i];
                res = i;
            }
        }
        return res;
    }

    private int getColumnIdxMinBottomOffset() {
        return getColumnIdxMinBottomOffset(m_columnBottomOffsets);
    }

    /**
     * Returns the shortest column, the next one to receive a child below. On ties the lowest index
     * wins. Only the first m_columns entries are read, so a larger array is allowed.
     */
    private int getColumnIdxMinBottomOffset(int[] bottomOffsets) {
        int minBottomOffset = Integer.MAX_VALUE;
        int res = 0;
        for (int i = 0; i < m_columns; i++) {
            if (bottomOffsets[i] < minBottomOffset) {
                minBottomOffset = bottomOffsets[i];
                res = i;
            }
        }
        return res;
    }

    private int getColumnIdxMaxBottomOffset() {
        return getColumnIdxMaxBottomOffset(m_columnBottomOffsets);
    }

    private int getColumnIdxMaxBottomOffset(int[] bottomOffsets) {
        int minBottomOffset = Integer.MIN_VALUE;
        int res = 0;
        for (int i = 0; i < m_columns; i++) {
            if (bottomOffsets[i] > minBottomOffset) {
                minBottomOffset = bottomOffsets[i];
                res = i;
            }
        }
        return res;
    }

    private MultipleTypeLayoutParams createLayoutParams() {
        MultipleTypeLayoutParams params = new MultipleTypeLayoutParams(MultipleTypeLayoutParams.WRAP_CONTENT,
                MultipleTypeLayoutParams.WRAP_CONTENT);

        // The default margin is split evenly. An odd value loses one pixel in total.
        params.topMargin = params.bottomMargin = m_vertChildMargin / 2;
        return params;
    }

    private MultipleTypeLayoutParams getLayoutParams(View child) {
        MultipleTypeLayoutParams params = (MultipleTypeLayoutParams) child.getLayoutParams();
        if (params == null) {
            params = createLayoutParams();
            child.setLayoutParams(params);
        }
        return params;
    }

    private final void measureChild(View child, MultipleTypeLayoutParams params) {
        /* fill the column width if any gravity bit (0x77) is set or the child matches its parent */
        int specWidth;
        // Any gravity bit in 0x77 makes children fill the column width exactly; otherwise the
        // column width is an upper bound.
        if ((m_gravity & 0x77) > 0 || params.width == MultipleTypeLayoutParams.MATCH_PARENT
                || params.width == MultipleTypeLayoutParams.MATCH_PARENT) {
            specWidth = MeasureSpec.makeMeasureSpec(m_columnWidth, MeasureSpec.EXACTLY);
        } else {
            specWidth = MeasureSpec.makeMeasureSpec(m_columnWidth, MeasureSpec.AT_MOST);
        }
        // A height spec of 0 is UNSPECIFIED with size 0, so children take their natural height.
        child.measure(specWidth, 0);
    }

    private final void addMeasureAndLayoutChild(View child, int position, int addChildMode, int topBottom, int left,
            boolean viewRecycled, boolean forceMeasure, int column) {
        final boolean needToMeasure;
        if (forceMeasure || child.isLayoutRequested()) {
            needToMeasure = true;
        } else {
            needToMeasure = false;
        }

        MultipleTypeLayoutParams params = this.getLayoutParams(child);

        /*
         * The view type is stored in the params,
         * so the recycle bin can read it from there
         */
        params.viewType = m_adapter.getItemViewType(position);
        params.column = column;

        // Index -1 appends the child, which keeps the reversed order that getFirstChild and
        // getLastChild rely on.
        int index = addChildMode == ADD_CHILD_ABOVE ? -1 : 0;
        // A recycled view that was added before is reattached without another add, so it is not
        // registered twice with the smooth rotation.
        if (viewRecycled && params.viewAdded) {
            attachViewToParent(child, index, params);
        } else {
            addViewInLayout(child, index, params, true);
            params.viewAdded = true;
            m_smoothRotation.addView(child);
        }

        if (needToMeasure) {
            child.forceLayout();
            measureChild(child, params);
        } else {
            cleanupLayoutState(child);
        }

        // the id holds the adapter position of the child
        child.setId(position);
        child.setSelected(position == m_selectedItemPosition);

        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();

        int childHeightMarginVert = height + getChildMarginVertical(child);
        // A height change updates the cache and notifies subclasses before the child is placed.
        if (m_heightsOfChildren[position] != childHeightMarginVert) {
            onChildHeightChanged(m_heightsOfChildren[position], childHeightMarginVert);
            m_heightsOfChildren[position] = childHeightMarginVert;
        }

        switch (addChildMode) {
            case ADD_CHILD_BELOW:
                child.layout(left, topBottom + params.topMargin, left + width, topBottom + height
                        + params.topMargin);
                break;
            case ADD_CHILD_ABOVE:
                child.layout(left, topBottom - height - params.bottomMargin, left + width, topBottom
                        - params.bottomMargin);
                break;
            case ADD_CHILD_CENTER:
                // Centered children ignore margins and sit topBottom pixels from the vertical
                // center.
                int top = getHeight() / 2 - height / 2 + topBottom;
                child.layout(left, top, left + width, top + height);
                break;

        }
    }

    /**
     * fills the list with children below and above the current ones
     * until the view is filled.
     * 
     * @param offset
     *            the vertical offset
     */
    private void fillList(int offset, boolean inThread) {
        // The list fills down first, then up, so a shortened bottom does not stop the top from
        // filling.
        fillListDown(offset, inThread);
        fillListUp(offset, inThread);
    }

    /**
     * registers an OnScrollChangedListener
     * 
     * @see #unregisterOnScrollChangedListener(OnScrollChangedListener)
     * @param l
     */
    public void registerOnScrollChangedListener(OnScrollChangedListener l) {
        if (mOnScrollListeners == null) {
            mOnScrollListeners = new ArrayList<ListView.OnScrollChangedListener>(1);
        }
        mOnScrollListeners.add(l);
    }

    /**
     * unregisters an OnScrollChangedListener
     * 
     * @see #registerOnScrollChangedListener(OnScrollChangedListener)
     * @param l
     */
    public void unregisterOnScrollChangedListener(OnScrollChangedListener l) {
        if (mOnScrollListeners != null) {
            mOnScrollListeners.remove(l);
        }
    }

    protected void scrollChanged(int l, int t, int oldl, int oldt) {
        if (mOnScrollListeners != null) {
            int s = mOnScrollListeners.size();
            for (int i = 0; i < s; i++) {
                mOnScrollListeners.get(i).onScrollChanged(l, t, oldl, oldt);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (getChildCount() < 1) {
            // m_listScrollTop is always minus the scroll Y. With no children only the value is
            // stored; no layout is done and no listeners are called.
            m_listScrollTop = -t;
        } else {
            m_listScrollTop = -t;
            layoutChildren();
            scrollChanged(l, t, oldl, oldt);
            return;
        }
    }

    private int getChildMarginVertical(View child) {
        MultipleTypeLayoutParams params = getLayoutParams(child);
        return params.topMargin + params.bottomMargin;
    }

    /**
     * Returns the child margin in horizontal direction
     * 
     * @param child
     * @return
     */
    private int getChildMarginHorizontal(View child) {
        MultipleTypeLayoutParams params = getLayoutParams(child);
        return params.leftMargin + params.rightMargin;
    }

    private int getChildTop(View child) {
        MultipleTypeLayoutParams params = getLayoutParams(child);
        return child.getTop() - params.topMargin;
    }

    private int getChildBottom(View child) {
        MultipleTypeLayoutParams params = getLayoutParams(child);
        return child.getBottom() + params.bottomMargin;
    }

    /**
     * Returns the measured child height plus margin
     */
    protected int getChildHeight(View child) {
        MultipleTypeLayoutParams params = getLayoutParams(child);
        return child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
    }

    /**
     * Returns the measured child width plus margin
     * 
     * @param child
     * @return
     */
    protected int getChildWidth(View child) {
        MultipleTypeLayoutParams params = getLayoutParams(child);
        return child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
    }

    /**
     * returns the index of the child whose hit rect contains the coordinates.
     * 
     * @param x
     *            the horizontal (layout) position
     * @param y
     *            the vertical (layout) position
     * @return the index of the child, or -1 if no child contains x/y.
     */
    protected int getContainingChildIndex(int x, int y) {
        final int childCount = getChildCount();
        for (int index = 0; index < childCount; index++) {
            getChildAt(index).getHitRect(m_rect);
            if (m_rect.contains(x, y)) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void RB_onMovedToScrapHeap(View view) {}

    @Override
    public void RB_removeDetachedView(View view) {
        view.clearAnimation();
        if (!m_recycleBin.shouldRecycleView(view)) {
            removeViewInLayout(view);
        } else {
            removeDetachedView(view, false);

        }
    }

    @Override
    public int RB_getItemViewType(int position) {
        return m_adapter.getItemViewType(position);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clear();
    }

    public void setIgnoreClickable(boolean ignore) {
        m_ignoreClickable = ignore;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {

        // m_ignoreClickable makes items clickable even when the view reports otherwise.
        if (m_ignoreClickable || (view != null && view.isClickable())) {
            if (m_listAdapter == null) {
                return super.performItemClick(view, position, id);
            }

            if (!m_listAdapter.isItemExpandable(position)) {
                return super.performItemClick(view, position, id);
            }

            // An expandable item that handles the expand or contract consumes the click. Otherwise
            // the normal item click runs.
            boolean doAction = m_listAdapter.expandContractItem(position);
            if (doAction) {
                return true;
            }
            else {
                return super.performItemClick(view, position, id);
            }
        } else {
            return false;
        }
    }

    protected void performClickAt(int x, int y) {
        int index = getContainingChildIndex(x, y);
        if (index == -1) {
            return;
        }

        View itemView = getChildAt(index);
        int position = itemView.getId();
        long id = m_adapter.getItemId(position);

        performItemClick(itemView, position, id);
    }

    /**
     * Calls the AdapterView's long click listener
     * for the child at the given coordinates, if there is one
     */
    protected boolean performLongClickAt(final int x, final int y) {
        int index = getContainingChildIndex(x, y);
        if (index == -1) {
            return false;
        }

        View itemView = getChildAt(index);
        int position = itemView.getId();
        long id = m_adapter.getItemId(position);
        
        OnItemLongClickListener listener = getOnItemLongClickListener();
        if (listener != null) {
            return listener.onItemLongClick(this, itemView, position, id);
        }
        return false;
    }

    protected void onDataSetChanged() {
        // Every cached height is dropped because any item may have changed.
        m_itemsInAdapter = m_adapter.getCount();

        if (m_heightsOfChildren == null || m_heightsOfChildren.length < m_itemsInAdapter) {
            m_heightsOfChildren = new int[m_itemsInAdapter];
        }
        for (int i = 0; i < m_itemsInAdapter; i++) {
            m_heightsOfChildren[i] = INVALID_HEIGHT;
        }

        // While the view is not yet sized, only the caches are reset, and the layout is left to
        // the normal measure pass.
        if (getMeasuredHeight() < 5 || getMeasuredWidth() < 5) {
            return;
        }

        // A pending specific-position layout keeps priority over a data sync.
        if (m_layoutMode != LAYOUT_MODE_SPECIFIC) {
            m_layoutMode = LAYOUT_MODE_SYNC;
        }

        requestFocus();
        clearSelection();
        layoutChildren();
    }

    private void resizeColumns(boolean preserveHeights) {
        int columns = 1;
        if (m_desiredColumnWidth > 0) {
            // dynamische geometrie
            int width = getMeasuredWidth();
            if (width > 0) {
                // At least one column is kept when the width is below the desired column width.
                columns = Math.max(1, width / m_desiredColumnWidth);
            }
        }

        // A measure with an unchanged column count keeps the offsets. A column count change or an
        // adapter switch resets them.
        if (!preserveHeights || m_columns != columns) {
            setNumberOfColumns(columns, preserveHeights);
        }

        m_columnWidth = getMeasuredWidth() / m_columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        resizeColumns(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        m_waitForOnSizeChanged = false;
        requestLayout();
    }

    @Override
    public void onOrientationChanged(int displayRotChange, int oldRotation, int newRotation, int newWidth,
            int newHeight, int oldWidth, int oldHeight, boolean silentRotation) {
        // Layouts stay suppressed until onSizeChanged reports the new size, even for silent
        // rotations and during adapter switches.
        m_waitForOnSizeChanged = true;
        ViewHelper.closeOpenIME(getContext(), this);

        if (isAdapterSwitching()) {
            return;
        }

        m_recycleBin.clearFocusAndRemoveDetachedView();

        if (silentRotation) {
            return;
        }

        // The angle is old minus new rotation in the units the rotation component passes.
        m_rotAngleFrom = oldRotation - newRotation;
        m_rotChange = displayRotChange;
        m_layoutMode = LAYOUT_MODE_ROTATION;
        m_rotStart = true;
    }

    @Override
    public boolean isRotationAllowed() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // draw the overscroll header and footer below the children
        final Drawable overScrollHeader = m_overScrollHeader;
        final Drawable overScrollFooter = m_overScrollFooter;
        final boolean drawOverScrollHeader = overScrollHeader != null;
        final boolean drawOverScrollFooter = overScrollFooter != null;
        final boolean drawOverscrollHeaderFooter = drawOverScrollHeader || drawOverScrollFooter;

        if (drawOverscrollHeaderFooter) {
            final Rect bounds = m_rect;
            final int count = getChildCount();

            final int left = getPaddingLeft();
            final int right = getWidth() - getPaddingRight();

            boolean animOn = false;
            int alpha = 255;
            if (m_fadingFooterHeaderEnabled) {
                // m_animFadingOut and m_animFadingIn exist only after
                // setFadingFooterHeaderEnabled(true).
                if (!m_animFadingOut.hasEnded()) {
                    alpha = ViewHelper.getAlpha(m_animFadingOut);
                    animOn = true;
                } else if (!m_animFadingIn.hasEnded()) {
                    alpha = ViewHelper.getAlpha(m_animFadingIn);
                    animOn = true;
                }
            }

            if (count > 0) {
                if (drawOverScrollHeader && m_firstItemPosition == 0) {
                    int listTop = getFirstChild().getTop();
                    bounds.left = left;
                    bounds.right = right;
                    // The header covers the area from the visible top of the view down to the
                    // first child.
                    bounds.top = -m_listScrollTop;
                    bounds.bottom = listTop;
                    overScrollHeader.setAlpha(alpha);
                    drawOverscrollHeader(canvas, overScrollHeader, bounds);
                    if (animOn) {
                        invalidate(bounds);
                    }
                }

                if (drawOverScrollFooter && m_lastItemPosition == m_itemsInAdapter - 1) {
                    int listBottom = getLastChild().getBottom();
                    bounds.left = left;
                    bounds.right = right;
                    bounds.top = listBottom;
                    bounds.bottom = -m_listScrollTop + getHeight();
                    overScrollFooter.setAlpha(alpha);
                    drawOverscrollFooter(canvas, overScrollFooter, bounds);
                    if (animOn) {
                        invalidate(bounds);
                    }
                }
            }

        }

        super.dispatchDraw(canvas);
    }

    private void drawOverscrollHeader(Canvas canvas, Drawable drawable, Rect bounds) {
        final int height = drawable.getMinimumHeight();
        canvas.save();
        canvas.clipRect(bounds);

        final int bHeight = bounds.bottom - bounds.top;
        // A drawable taller than the gap is anchored to the list side and clipped, so its lower
        // edge touches the first child.
        if (bHeight < height) {
            bounds.top = bounds.bottom - height;
        }

        drawable.setBounds(bounds);
        drawable.draw(canvas);
        canvas.restore();
    }

    private void drawOverscrollFooter(Canvas canvas, Drawable drawable, Rect bounds) {
        final int height = drawable.getMinimumHeight();
        canvas.save();
        canvas.clipRect(bounds);

        final int bHeight = bounds.bottom - bounds.top;
        // A drawable taller than the gap is anchored at the last child and clipped at the view
        // bottom.
        if (bHeight < height) {
            bounds.bottom = bounds.top + height;
        }

        drawable.setBounds(bounds);
        drawable.draw(canvas);
        canvas.restore();
    }

    /**
     * sets the header for an overscroll mode. If set, the header will be only displayed
     * above the first item of the list.
     * 
     * @param header
     */
    public void setOverscrollHeader(Drawable header) {
        if (m_overScrollHeader != header) {
            // Without a scroll value above zero the header is swapped with no fade or redraw.
            if (m_listScrollTop > 0) {
                // we do have a scroll position
                if (m_fadingFooterHeaderEnabled && m_overScrollHeader != null) {
                    m_nextOverScrollHeader = header;
                    m_animFadingOut.reset();
                    m_animFadingOut.start();
                    m_animFadingOut.setStartTime(Animation.START_ON_FIRST_FRAME);
                } else {
                    m_overScrollHeader = header;
                    if (header != null && m_animFadingIn != null) {
                        m_animFadingIn.reset();
                        m_animFadingIn.start();
                        m_animFadingIn.setStartTime(Animation.START_ON_FIRST_FRAME);
                    }
                }
                invalidate();
            } else {
                m_overScrollHeader = header;
            }
        }
    }

    public Drawable getOverscrollHeader() {
        return m_overScrollHeader;
    }

    public void setOverscrollFooter(Drawable footer) {
        if (m_overScrollFooter != footer) {
            if (m_fadingFooterHeaderEnabled && m_overScrollFooter != null) {
                m_nextOverScrollFooter = footer;
                m_animFadingOut.reset();
                m_animFadingOut.start();
                m_animFadingOut.setStartTime(Animation.START_ON_FIRST_FRAME);
            } else {
                m_overScrollFooter = footer;
                if (footer != null && m_animFadingIn != null) {
                    m_animFadingIn.reset();
                    m_animFadingIn.start();
                    m_animFadingIn.setStartTime(Animation.START_ON_FIRST_FRAME);
                }
            }
            invalidate();
        }
    }

    /**
     * Enables the fading of the footer header.
     * If the state before is false and enabled is true,
     * a default animation is set
     * 
     * @see #setOverscrollFooter(Drawable)
     * @see #setOverscrollHeader(Drawable)
     * 
     * @see #getOverscrollHeader()
     * @see #getOverscrollFooter()
     * 
     * @param enabled
     */
    public void setFadingFooterHeaderEnabled(boolean enabled) {
        m_fadingFooterHeaderEnabled = enabled;
        if (enabled) {
            if (m_animFadingIn == null) {
                // The alpha values are 0 and 255, read through ViewHelper.getAlpha, not the 0–1
                // range that AlphaAnimation uses for view transforms.
                m_animFadingIn = new AlphaAnimation(0, 255);
                m_animFadingIn.setDuration(DEFAULT_FADING_TIME);
                m_animFadingIn.setFillAfter(true);
            }

            if (m_animFadingOut == null) {
                m_animFadingOut = new AlphaAnimation(255, 0);
                final AlphaAnimation a = m_animFadingOut;
                a.setFillAfter(true);
                m_animFadingOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After fading out, a pending drawable replaces each slot. Without a
                        // pending drawable the slot is cleared, which also removes a header or
                        // footer that was not being replaced.
                        boolean startAnimFadingIn = false;
                        if (m_nextOverScrollFooter != null) {
                            m_overScrollFooter = m_nextOverScrollFooter;
                            m_nextOverScrollFooter = null;
                            startAnimFadingIn = true;
                        } else {
                            m_overScrollFooter = null;
                        }

                        if (m_nextOverScrollHeader != null) {
                            m_overScrollHeader = m_nextOverScrollHeader;
                            m_nextOverScrollHeader = null;
                            startAnimFadingIn = true;
                        } else {
                            m_overScrollHeader = null;
                        }

                        if (startAnimFadingIn) {
                            m_animFadingIn.reset();
                            m_animFadingIn.start();
                        }
                    }
                });
                ViewHelper.getAlpha(m_animFadingOut);

                m_animFadingOut.setDuration(DEFAULT_FADING_TIME);
            }
        }
    }

    /**
     * Prints the current sized of columns to the log
     */
    public void printDebug() {
        StringBuffer sb = new StringBuffer();
        sb.append("####### ListView #######\n");
        for (int i = 0; i < m_columns; i++) {
            sb.append("[" + i + "] - top: " + m_columnTopOffsets[i] + " bot: " + m_columnBottomOffsets[i] + "\n");
        }
        sb.append("########################");
        Log.d(getClass(), sb.toString());
    }

    public void setGravity(int gravity) {
        m_gravity = gravity;
    }

    public Drawable getOverscrollFooter() {
        return m_overScrollFooter;
    }

    @Override
    public void SR_measureView(View v, int width, int height) {
        MultipleTypeLayoutParams params = getLayoutParams(v);
        int specWidth;
        // This follows measureChild but uses the width from the rotation component, not the column
        // width.
        if ((m_gravity & 0x77) > 0 || params.width == MultipleTypeLayoutParams.MATCH_PARENT
                || params.width == MultipleTypeLayoutParams.MATCH_PARENT) {
            specWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else {
            specWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        }
        v.measure(specWidth, 0);
    }

    private int mFloatingBGExtraOffset;
    private AdapterDataSetObserver m_dataObserver;

    private class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            ListView.this.onDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled like a change, which rereads the count from the
            // same adapter.
            onChanged();
        }
    }
}
