package de.brilaro.android.core.ui.mvw.widgets;

import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Adapter;

import de.brilaro.lib.view.dnd.DnDOnDragStartListener;
import de.brilaro.android.core.ui.mvw.MVBasic;
import de.brilaro.android.core.ui.mvw.ModularViewGroup;
import de.brilaro.android.core.ui.mvw.modstate.MCSHClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHDoubleClicked;
import de.brilaro.android.core.ui.mvw.modstate.MCSHLongPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHMultiSelected;
import de.brilaro.android.core.ui.mvw.modstate.MCSHPressed;
import de.brilaro.android.core.ui.mvw.modstate.MCSHSelected;

/**
 * <code>MVW_BasicScrollList</code> describes a scrollable list view
 */
public interface MVW_BasicScrollList {

    /**
     * Set scrollbars style.
     * <tt>View.SCROLLBARS_INSIDE_OVERLAY</tt>
     *
     * @see View#SCROLLBARS_INSIDE_OVERLAY
     */
    void setScrollBarStyle(int style);

    void setGravity(int gravity);

    void setOnNewAdapterListener(MVBasic.OnNewAdapterListener onNewAdapterListener);

    int getGravity();

    ModularViewGroup getModview();

    /**
     * Padding applies to the inner modular view group, not to the scroll view itself, so it moves
     * the laid-out children inside the scrolled content.
     */
    void setPaddingLayout(int left, int top, int right, int bottom);

    public void measure(int widthMeasureSpec, int heightMeasureSpec);

    public void layout(int l, int t, int r, int b);

    /**
     * Scroll this view to the top left corner
     */
    void scrollToStart();

    /**
     * Scroll this view to the bottom right corner
     */
    void scrollToEnd();

    /**
     * Scroll this view to bottom right corner smoothly
     */
    void scrollToEndSmoothly();

    /**
     * Scroll coordinates are in pixels of the scrolled content.
     */
    void scrollBy(int x, int y);

    void scrollTo(int x, int y);

    public void setFixedBackground(Drawable drawable);

    public Drawable getFixedBackground();

    /**
     * Set the gap between children.
     *
     * @param paddingBetweenChildren padding between children.
     */
    void setPaddingBetweenChildreen(int paddingBetweenChildren);

    /**
     * Returns padding between children
     *
     * @return Returns padding between children
     */
    int getPaddingBetweenChildren();

    /**
     * Pressable -> gets true pressed
     *
     * @param enabled true : enable feature
     */
    void setChildrenPressable(boolean enabled);

    /**
     * Returns null if the matching setChildren-Method has not been called before.
     *
     * @return the {@link MCSHPressed} handler or null
     */
    MCSHPressed getPressedHandler();

    /**
     * Selectable -> gets true selected
     *
     * @param enabled true : enable feature
     */
    void setChildrenSelectable(boolean enabled);

    /**
     * Returns null if the matching setChildren-Method has not been called before.
     *
     * @return the {@link MCSHSelected} handler or null
     */
    MCSHSelected getSelectedHandler();

    /**
     * Multi selectable -> gets true selected
     *
     * @param enabled true : enable feature
     */
    void setChildrenMultiSelectable(boolean enabled);

    /**
     * @return true if multi select is enabled
     */
    boolean isChildrenMultiSelectableEnabled();

    /**
     * Returns null if the matching setChildren-Method has not been called before.
     *
     * @return the {@link MCSHMultiSelected} handler or null
     */
    MCSHMultiSelected getMultiSelectedHandler();

    /**
     * Clickable
     *
     * @param enabled true : enable feature
     */
    void setChildrenClickable(boolean enabled);

    /**
     * Returns null if the matching setChildren-Method has not been called before.
     *
     * @return the {@link MCSHClicked} handler or null
     */
    MCSHClicked getClickedHandler();

    /**
     * DoubleClickable
     *
     * @param enabled true : enable feature
     */
    void setChildrenDoubleClickable(boolean enabled);

    /**
     * Returns null if the matching setChildren-Method has not been called before.
     *
     * @return the {@link MCSHDoubleClicked} handler or null
     */
    MCSHDoubleClicked getDoubleClickedHandler();

    /**
     * LongPressable
     *
     * @param enabled true : enable feature
     */
    void setChildrenLongPressable(boolean enabled);

    /**
     * Returns null if the matching setChildren-Method has not been called before.
     *
     * @return the {@link MCSHLongPressed} handler or null
     */
    MCSHLongPressed getLongPressedHandler();

    /**
     * @return View if has been pressed, null otherwise.
     */
    View getPressedView();

    /**
     * Last, or current, pressed view.
     *
     * @return Last, or current, pressed view.
     */
    View getLastPressedView();

    /**
     * @return selected view if any otherwise null.
     */
    View getSelectedView();

    /**
     * Returns the position of the actually selected item.
     * <p/>
     * If no item is selected, -1.
     */
    int getSelectedPositionItem();

    /**
     * Returns the item position which has been pressed.
     * <p/>
     * If no item is currently pressed, returns -1.
     */
    int getPressedPositionItem();

    /**
     * Only one drag start listener is held; registering another replaces the previous one.
     */
    void registerOnDragStartListener(DnDOnDragStartListener dragStartListener);

    /**
     * Has no effect unless the given listener is the one currently registered.
     */
    void unRegisterOnDragStartListener(DnDOnDragStartListener dragStartListener);

    /**
     * Registers an additional <code>OnGestureListener</code>
     */
    void registerGestureListener(GestureDetector.OnGestureListener gestureListener);

    /**
     * Returns true once the scroll has been issued; the position is an adapter position, not a
     * child index.
     */
    boolean scrollToItemByPosition(int postion, boolean smoothScroll);

    Adapter getAdapter();

    /**
     * A new adapter replaces the children of the modular view; callers set through
     * setOnNewAdapterListener are told when that happens.
     */
    void setAdapter(Adapter adapter);

    /**
     * Returns the implementing view itself so callers can add it to a layout without casting the
     * interface.
     */
    View getThis();

    /**
     * Scrolls to a specific position on the next layout update
     * @param x
     * @param y
     */
    void scrollToNextOnLayout(int x, int y);

    /**
     * When this flag is set, touch events are forwarded to children even while the scroll view
     * intercepts them; the flag itself only stores the setting.
     */
    public void setInterceptForwardTouchEvents(boolean b);
    public boolean isInterceptForwardTouchEvents();
    /**
     * The getPaddingLayout methods read back the padding set by setPaddingLayout from the inner
     * view group.
     */
    public int getPaddingLayoutLeft();
    public int getPaddingLayoutTop();
    public int getPaddingLayoutRight();
    public int getPaddingLayoutBottom();

    public int getMeasuredWidth();
    public int getMeasuredHeight();

    /**
     * Takes a View focus direction constant such as View.FOCUS_LEFT or View.FOCUS_RIGHT.
     */
    public boolean fullScroll(int direction);
}
