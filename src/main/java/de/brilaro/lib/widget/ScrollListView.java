/*
 * Adds touch-driven kinetic scrolling and a vertical scrollbar to a list view. onTouchEvent hands
 * touches to a touch detector, which moves the list through a Dynamics object; that object's min
 * and max positions are the scroll limits. The layout callbacks onTop, onBottom, onListMoved and
 * onSizeChanged keep those limits matched to the first and last child, and resetScrollBoundaries
 * opens them to the full float range before a rebuild. Each scroll change repositions the
 * scrollbar, using either a pixel scroll space or the first visible adapter position. A touch that
 * starts on the scrollbar's hit rect switches to fast scrolling, and detector events go on to an
 * optional ScrollListener.
 */
package de.brilaro.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;

import de.brilaro.lib.widget.interfaces.IScrollBar;

@Deprecated
public class ScrollListView extends ListView implements ITouchDetector.TouchListener {

    /**
     * Added to divisors so a zero term still gives a finite result: 3 / (0 + 0.000001) is 3000000
     * rather than infinity.
     */
    final private static float FLOAT_ERROR = 0.000001f;

    /**
     * Receives the touch detector events that the TD_ callbacks below forward, when a listener is
     * set.
     */
    public interface ScrollListener
    {
        public void onImmediateTouch(float startVelocityX, float startVelocityY);

        public void onLateTouch(float startVelocityX, float startVelocityY);

        public void onFling(float startVelocityX, float startVelocityY);

        public void onIdle();
    }

    // parameters
    private boolean m_heightDependentScrollbarsEnabled; // scrollbars depend on height (true) or adapter item count (false)

    // variables and fields
    private ITouchDetector m_touchDetector;
    private IScrollBar m_scrollbarVertical;
    private ScrollListener m_scrollListener;
    /**
     * Pixel offset added to the scroll position in height-dependent mode. onTop sets it to minus
     * the first child's top, onListMoved shifts it, and adapter changes reset it to 0.
     */
    private int m_scrollOffsetVert;
    private int m_scrollPaddingLeft, m_scrollPaddingTop, m_scrollPaddingRight, m_scrollPaddingBottom;
    private Dynamics m_dynamics;
    private boolean m_isFastScrolling;
    /**
     * Last visible minus first visible position, taken in updateScrollbars. It is subtracted from
     * the item count so the item-based fraction nears 1 when the last page is shown.
     */
    private int m_childCountOnBottom;
    /**
     * Cache key for the item-based fraction. -2 matches no position and not the -1 that means
     * nothing is visible, so setting it forces a recomputation.
     */
    private int m_lastFirstItemPosition;
    private float m_scrollPercentY; // last percent of vertical scrolling
    /**
     * Holds the item count times the first child's height, an estimate of the total content height
     * in item-count mode.
     */
    private int m_heightOfFirstChild;
    private int m_maxVerScrollSpace; // used if m_heightDependentScrollbarsEnabled == true

    public ScrollListView( Context ctx )
    {
        super(ctx);
        m_heightDependentScrollbarsEnabled = false;
        m_isFastScrolling = false;
        m_lastFirstItemPosition = -2;
        m_maxVerScrollSpace = 0;

        // The detector and its Dynamics are created and linked first, since later touch handling
        // and the limit callbacks use both.
        m_touchDetector = getTouchDetector();
        m_touchDetector.setDynamics(getDynamics());

        // With no scrollbar yet, this builds a SimpleScrollbar and turns on height-dependent mode,
        // which sets m_maxVerScrollSpace. The bar is stored in the field only after this returns,
        // so the scrollbar updates made inside that call find no bar.
        m_scrollbarVertical = getDefaultVerticalScrollbar();
        setClickable(true);
    }

    /**
     * Sets the scroll padding parameters.
     * Also passes them to the vertical scroll bar.
     *
     * @param left The left padding.
     * @param top The top padding.
     * @param right The right padding.
     * @param bottom The bottom padding.
     * @see #getScrollPaddingLeft()
     * @see #getScrollPaddingTop()
     * @see #getScrollPaddingRight()
     * @see #getScrollPaddingBottom()
     */
    public void setScrollPadding( int left, int top, int right, int bottom )
    {
        m_scrollPaddingLeft   = left;
        m_scrollPaddingTop    = top;
        m_scrollPaddingRight  = right;
        m_scrollPaddingBottom = bottom;

        if ( m_scrollbarVertical != null )
        {
            m_scrollbarVertical.setScrollPadding( left, top, right, bottom );
        }
    }

    /**
     * De-/Activates the automatic height dependent scrollbars.
     * If they are not activated they are calculated based on the number of items in the adapter.
     *
     * @param enabled True: enables the height dependent scrollbars.
     * False: disables the height dependent scrollbars.
     * @see #getDefaultVerticalScrollbar()
     * @see #setVerticalScrollbar(de.brilaro.lib.widget.interfaces.IScrollBar)
     */
    protected void setHeightDependentScrollbarsEnabled( boolean enabled )
    {
        m_heightDependentScrollbarsEnabled = enabled;

        // Height mode measures a pixel scroll space; item-count mode needs none.
        if ( m_heightDependentScrollbarsEnabled )
        {
            // set scroll space
            setVertScrollSpace( computeMaxVerScrollSpace() );
        }

        // With no children in item-count mode there is no first visible position, and the pixel
        // update would return early.
        if ( m_heightDependentScrollbarsEnabled || getChildCount() > 0 )
        {
            // update scrollbars
            m_scrollOffsetVert = 0;
            updateScrollbars();
        }
    }

    @Override
    public int getScrollPaddingTop()
    {
        return m_scrollPaddingTop;
    }

    @Override
    public int getScrollPaddingBottom()
    {
        return m_scrollPaddingBottom;
    }

    @Override
    public int getScrollPaddingLeft()
    {
        return m_scrollPaddingLeft;
    }

    @Override
    public int getScrollPaddingRight()
    {
        return m_scrollPaddingRight;
    }

    @Override
    protected void onSizeChanged( int newWidth, int newHeight, int oldWidth, int oldHeight )
    {
        // Opens the limits so that the relayout after the resize can set new ones.
        resetScrollBoundaries();

        // Skipped on the first layout, when the old height is 0.
        if ( oldHeight != 0 )
        {
            m_dynamics.setMinPosition( m_dynamics.getMinPosition() - oldHeight + newHeight );
        }

        // A taller view leaves less to scroll: growing from 600 to 800 lowers the scroll space by
        // 200.
        m_maxVerScrollSpace += oldHeight - newHeight;

        super.onSizeChanged( newWidth, newHeight, oldWidth, oldHeight );
        if ( m_scrollbarVertical != null )
        {
            updateScrollbars();
        }
    }

    private void setVertScrollSpace( int verScrollSpace )
    {
        m_maxVerScrollSpace = verScrollSpace;
        if ( m_scrollbarVertical != null )
        {
            m_scrollbarVertical.setScrollSpace( verScrollSpace );
        }
    }

    @Override
    protected void onChildHeightChanged( int oldHeight, int newHeight )
    {
        if ( m_heightDependentScrollbarsEnabled )
        {
            // Applies only the height change, so growing a child from 100 to 150 adds 50 to the
            // scroll space. The bar is then moved to the current scrollY.
            setVertScrollSpace( m_maxVerScrollSpace - oldHeight + newHeight );
            updateVertScrollbarPositionPixel( getScrollY() );
        }
    }

    /**
     * Returns the current bar if one exists. Otherwise it builds a bar with only top and bottom
     * padding, and enabling height mode as a side effect recomputes the scroll space.
     */
    protected IScrollBar getDefaultVerticalScrollbar()
    {
        IScrollBar newScrollbar;
        if ( m_scrollbarVertical != null )
        {
            newScrollbar = m_scrollbarVertical;
        }
        else
        {
            newScrollbar = new SimpleScrollbar( this.getContext(), (ScrollListView) this );
            newScrollbar.setScrollPadding( 0, m_scrollPaddingTop, 0, m_scrollPaddingBottom );
            setHeightDependentScrollbarsEnabled( true );
        }
        return newScrollbar;
    }

    /**
     * Sets the vertical scrollbar.
     *
     * @param scrollbar The new vertical scrollbar.
     */
    public void setVerticalScrollbar( IScrollBar scrollbar )
    {
        // The new bar does not get the stored scroll padding here; only setScrollPadding passes it
        // on.
        m_scrollbarVertical = scrollbar;
        if ( m_heightDependentScrollbarsEnabled || getChildCount() > 0 )
        {
            updateScrollbars();
        }
    }

    @Override
    public void draw( Canvas canvas )
    {
        super.draw( canvas );

        if ( m_scrollbarVertical != null )
        {
            if ( m_scrollbarVertical.isVisible() )
            {
                // the scrollbar is drawn relative to the visible area
                canvas.translate( 0, getScrollY() );

                // A true result means the bar wants another frame. Its dirty rect is shifted by
                // scrollY into the same frame as the translation and then invalidated, so draw
                // runs again.
                if ( m_scrollbarVertical.draw( canvas ) )
                {
                    Rect dirty = m_scrollbarVertical.getDirtyRect();
                    dirty.offset( 0, getScrollY() );
                    invalidate( dirty );
                }
            }
        }
    }

    private void updateVertScrollbarPositionPixel( int scrollOffset )
    {
        if ( m_scrollbarVertical != null )
        {
            float scrollPercentY;
            if ( m_heightDependentScrollbarsEnabled )
            {
                // Pixel mode: with top padding 10, offset 90, m_scrollOffsetVert 0 and a scroll
                // space of 1000, the fraction is 0.1.
                scrollPercentY = (float) ( m_scrollPaddingTop + scrollOffset + m_scrollOffsetVert ) / (float) m_maxVerScrollSpace;
            }
            else // if ( m_heightDependentScrollbarsEnabled == false )
            {
                int firstItemPos = getFirstVisiblePosition();
                if ( firstItemPos == -1 )
                {
                    return;
                }

                // The item-based fraction and height estimate are recomputed only when the first
                // visible position changes. Between changes, only the pixel term below varies.
                if ( m_lastFirstItemPosition != firstItemPos )
                {
                    m_lastFirstItemPosition = firstItemPos;
                    int totalItemCount = getItemsInAdapter();
                    // With the first item 20, 100 items and m_childCountOnBottom 10, the fraction
                    // is 20 / 90, about 0.222.
                    m_scrollPercentY = ( (float) firstItemPos ) / ( (float) ( ( totalItemCount - m_childCountOnBottom ) + FLOAT_ERROR ) );
                    View topChild = getFirstChild();
                    if ( topChild != null )
                    {
                        m_heightOfFirstChild = ( totalItemCount * getChildHeight( topChild ) );
                    }
                }
                // Adds the pixel scroll within the current page. With padding 0, offset 45 and an
                // estimate of 5000, the fraction becomes about 0.222 + 0.009 = 0.231.
                scrollPercentY = m_scrollPercentY + ( (float) ( m_scrollPaddingTop + scrollOffset ) ) / (float) m_heightOfFirstChild;
            }
            m_scrollbarVertical.setScrollOffset( scrollPercentY );
            // The fast-scroller label names the item at that fraction, clamped to 0..count-1 and
            // shown 1-based. With 100 items and 0.231 it reads "24: " followed by the item's
            // toString.
            if ( m_scrollbarVertical.isFastScrollerVisible() )
            {
                int totalCount = getItemsInAdapter();
                if ( totalCount > 0 )
                {
                    int firstVisibleChildIncludingFirst = (int) ( (float) totalCount * scrollPercentY );
                    firstVisibleChildIncludingFirst = Math.max( 0, Math.min( firstVisibleChildIncludingFirst, totalCount - 1 ) );
                    Object firstItem = getAdapter().getItem( firstVisibleChildIncludingFirst );
                    if ( firstItem != null )
                    {
                        m_scrollbarVertical.setItemDescription( ( firstVisibleChildIncludingFirst + 1 )
                            + ": " + firstItem.toString() );
                    }
                }
            }
        }
    }

    private void updateVertScrollbarPositionItem( int itemNr )
    {
        int numberOfItems = getItemsInAdapter();
        // The item index is mapped onto 0..1 over the item count minus 1. Item 49 of 100 gives
        // 49/99, about 0.495, and FLOAT_ERROR keeps the divisor nonzero for a single item.
        float scrollPercentY = ( (float) itemNr ) / ( (float) ( ( numberOfItems - 1 ) + FLOAT_ERROR ) );
        if ( m_scrollbarVertical != null )
        {
            m_scrollbarVertical.setScrollOffset( scrollPercentY );
        }
    }

    @Override
    protected void scrollChanged( int scrollX, int scrollY, int oldScrollX, int oldScrollY )
    {
        super.scrollChanged( scrollX, scrollY, oldScrollX, oldScrollY );
        // Every scroll change moves the bar. It is woken only while the detector reports a touch.
        updateVertScrollbarPositionPixel( scrollY );
        if ( m_touchDetector.isTouch() && m_scrollbarVertical != null )
        {
            m_scrollbarVertical.awake();
        }
    }

    protected ITouchDetector getTouchDetector()
    {
        if ( m_touchDetector == null )
        {
            // This view serves as both the detector's target view and its listener.
            m_touchDetector = new TouchDetector( this, this );
        }
        return m_touchDetector;
    }

    public void stopFling()
    {
        m_touchDetector.stop();
    }

    public void snapBack()
    {
        m_touchDetector.snapBack();
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        super.onLayout( changed, l, t, r, b );
    }

    protected Dynamics getDynamics()
    {
        if ( m_dynamics == null )
        {
            // 0.6 is the velocity factor applied each frame while snapping, and 5.0 scales the
            // pull toward the limit (see SimpleDynamics.onUpdate). The upper limit starts at the
            // top padding.
            m_dynamics = new SimpleDynamics( this.getContext(), 0.6f, 5.0f );
            m_dynamics.setMaxPosition( m_scrollPaddingTop );
        }
        return m_dynamics;
    }

    @Override
    protected void onTop( View topChild )
    {
        super.onTop( topChild );

        // Limits are negated content offsets: with a first child top of -30 and padding 10, the
        // max position is 40 and m_scrollOffsetVert is 30.
        int topPos = topChild.getTop();
        m_scrollOffsetVert = -topPos;
        int newMaxPosition = -topPos + m_scrollPaddingTop;
        if ( newMaxPosition != m_dynamics.getMaxPosition() )
        {
            m_dynamics.setMaxPosition( newMaxPosition );
            // When the children don't fill the view, min equals max, so no scroll range remains.
            if ( !isViewFilled() )
            {
                m_dynamics.setMinPosition( newMaxPosition );
            }
            m_dynamics.resetMaxMinPosition();
        }
        // Pulls the list back if it now lies beyond the new upper limit.
        m_touchDetector.scrollInsideMaxLimitIfNeeded( newMaxPosition );
    }

    @Override
    protected void onRotated()
    {
        // reset the scroll values
        m_touchDetector.setScrollingIsAllowed( true );
        // The lower limit is checked only when the upper-limit check returns false, so at most one
        // correction is made.
        if ( !m_touchDetector.scrollInsideMaxLimitIfNeeded( (int) m_dynamics.getMaxPosition() ) )
        {
            m_touchDetector.scrollInsideMinLimitIfNeeded( (int) m_dynamics.getMinPosition() );
        }

        super.onRotated();
    }

    @Override
    public void onOrientationChanged( int delta, int oldRotation, int newRotation,
                                      int newDisplayWidth, int newDisplayHeight,
                                      int oldDisplayWidth, int oldDisplayHeight,
                                      boolean visible )
    {
        // Only a visible list reacts: the fling stops, the limits open before the superclass
        // handles the change, and the scrollbars are refreshed afterwards.
        if ( this.getVisibility() == VISIBLE )
        {
            this.stopFling();
            resetScrollBoundaries();
            super.onOrientationChanged( delta, oldRotation, newRotation,
                newDisplayWidth, newDisplayHeight, oldDisplayWidth, oldDisplayHeight, visible );

            updateScrollbars();
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * Adjusts the {@link Dynamics}' minimum position to the bottom of the content. If the view
     * is not filled, the minimum position is set to the maximum position.
     *
     * @see #snapBack()
     */
    @Override
    protected void onBottom( View bottomChild )
    {
        super.onBottom( bottomChild );

        int bottomPos = bottomChild.getBottom();
        // Example: bottom 1200, height 800 and bottom padding 20 give a min position of -420.
        float newMinPosition = -bottomPos + getHeight() - m_scrollPaddingBottom;

        if ( !isViewFilled() )
        {
            // When the content does not fill the view and scrollY is above the computed min, the
            // list returns to the top padding, and then min is set equal to max.
            if ( getScrollY() > newMinPosition )
            {
                scrollTo( 0, -getScrollPaddingTop() );
            }

            m_dynamics.setMinPosition( m_dynamics.getMaxPosition() );
        }
        else if ( newMinPosition != m_dynamics.getMinPosition() )
        {
            m_dynamics.setMinPosition( newMinPosition );
            // While the dynamics is already snapping, only the limit is updated, so a running snap
            // is not restarted.
            if ( !m_dynamics.isSnapping() )
            {
                m_dynamics.resetMaxMinPosition();
                // snap back
                m_touchDetector.scrollInsideMinLimitIfNeeded( (int) newMinPosition );
            }
        }
    }

    @Override
    protected void onListMoved( int offset )
    {
        super.onListMoved( offset );

        // When the children are shifted by offset, the limits and m_scrollOffsetVert move by the
        // same amount. With an offset of 50, a max of 40 becomes -10.
        if ( isViewFilled() )
        {
            m_dynamics.setMaxPosition( m_dynamics.getMaxPosition() - offset );
            m_dynamics.setMinPosition( m_dynamics.getMinPosition() - offset );
            m_scrollOffsetVert -= offset;
            m_dynamics.resetMaxMinPosition();
        }
    }

    @Override
    protected void onAdapterChange( Adapter oldAdapter, Adapter newAdapter )
    {
        super.onAdapterChange( oldAdapter, newAdapter );

        resetScrollBoundaries();
    }

    private void resetScrollBoundaries()
    {
        m_dynamics.setMinPosition( -Float.MAX_VALUE );
        m_dynamics.setMaxPosition( Float.MAX_VALUE );
    }

    private void updateScrollbars()
    {
        if ( m_scrollbarVertical != null )
        {
            // With positions 20 to 29 visible, this stores 9.
            m_childCountOnBottom = getLastVisiblePosition() - getFirstVisiblePosition();
            int width = getWidth();
            int height = getHeight();
            m_scrollbarVertical.setParentSize( width, height, width, height );
            m_scrollbarVertical.setScrollRange( getItemsInAdapter() );
            // Forces the item-based fraction to be recomputed on the next update.
            m_lastFirstItemPosition = -2;
            updateVertScrollbarPositionPixel( getScrollY() );
        }
    }

    /**
     * Returns the maximally reachable scroll offset.
     *
     * @return the maximally reachable scroll offset.
     */
    private int computeMaxVerScrollSpace()
    {
        int heightOfChildren = measureHeightOfChildren( 0, -1 );
        // The total child height plus both paddings minus the view height: 3000 + 10 + 10 - 800
        // gives 2220.
        return m_scrollPaddingTop + m_scrollPaddingBottom + heightOfChildren - getHeight();
    }

    @Override
    protected void onNumbersOfColumnsChanged( int oldNumber, int newNumber )
    {
        super.onNumbersOfColumnsChanged( oldNumber, newNumber );

        // Skipped until the view has a height, since the result subtracts getHeight.
        if ( getHeight() > 0 && m_heightDependentScrollbarsEnabled )
        {
            setVertScrollSpace( computeMaxVerScrollSpace() );
        }
    }

    @Override
    protected void onAdapterChanged()
    {
        super.onAdapterChanged();

        if ( m_heightDependentScrollbarsEnabled )
        {
            // set scroll space
            setVertScrollSpace( computeMaxVerScrollSpace() );
        }

        // update scrollbars
        m_scrollOffsetVert = 0;
        updateScrollbars();

        // Turns touch handling back on after setAdapter disabled it.
        setClickable( true );
    }

    @Override
    public void setAdapter( Adapter adapter, int layoutMode )
    {
        // disable touch while setting new adapter
        setClickable( false );
        m_touchDetector.stop();
        super.setAdapter( adapter, layoutMode );
    }

    @Override
    protected void onDataSetChanged()
    {
        // Only the lower limit is opened before the superclass handles the new data.
        m_dynamics.setMinPosition( -Float.MAX_VALUE );
        super.onDataSetChanged();
        if ( m_heightDependentScrollbarsEnabled )
        {
            // set scroll space
            setVertScrollSpace( computeMaxVerScrollSpace() );
        }

        // this is needed if the dataset actually gets replaced
        if ( getChildCount() > 0 )
        {
            // update scrollbars
            updateScrollbars();
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        boolean result = false;

        // When not clickable, or when m_layoutMode is 3, the event is not handled and false is
        // returned.
        if ( isClickable() && m_layoutMode != 3 )
        {
            int action = event.getAction();

            // check if we have to start the fast scrolling
            if ( !m_isFastScrolling && m_scrollbarVertical != null )
            {
                // Fast scrolling can start only on ACTION_DOWN inside the bar's hit rect. It then
                // lasts until ACTION_UP or ACTION_CANCEL.
                if ( action == MotionEvent.ACTION_DOWN )
                {
                    Rect hitRect = m_scrollbarVertical.getHitRect();
                    if ( hitRect != null )
                    {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        if ( hitRect.contains( x, y ) )
                        {
                            m_isFastScrolling = true;
                            m_scrollbarVertical.awakeFastScroller();
                        }
                    }

                }
            }

            // are we fast scrolling?
            if ( m_isFastScrolling )
            {
                switch ( action )
                {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        {
                            int y = (int) event.getY();
                            // The finger's y maps linearly over the padded height. With y 410,
                            // paddings 10 and 10 and height 820, 400/800 gives 0.5, so 100 items
                            // jump to item 50.
                            float scrollPercent = (float) ( y - m_scrollPaddingTop ) / (float) ( getHeight() - ( m_scrollPaddingTop + m_scrollPaddingBottom ) );

                            int totalCount = getItemsInAdapter();
                            int firstVisibleChildIncludingFirst = (int) ( (float) totalCount * scrollPercent );
                            firstVisibleChildIncludingFirst = Math.max( 0, Math.min( totalCount - 1, firstVisibleChildIncludingFirst ) );
                            scrollToItem( firstVisibleChildIncludingFirst, true );
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        m_isFastScrolling = false;
                        m_scrollbarVertical.sleep();

                        break;
                }
                // While fast scrolling, every event is consumed here and none reaches the touch
                // detector.
                result = true;
            }
            else
            {
                result = m_touchDetector.onTouch( this, event );
            }
        }

        return result;
    }

    @Override
    public void TD_downAt( int x, int y )
    {
    }

    @Override
    public void TD_upAt( int x, int y )
    {
    }

    @Override
    public void TD_clickAt( int x, int y )
    {
        performClickAt( x, y );
    }

    @Override
    public boolean TD_longClickAt( int x, int y )
    {
        return performLongClickAt( x, y );
    }

    /**
     * @param specificPosition The specific position.
     * @param smallStepsAllowed If true we scroll by a small step to the wanted item.
     */
    public void scrollToItem( int specificPosition, boolean smallStepsAllowed )
    {
        // Stored before any layout so that the relayout below can use the target position.
        m_specificPosition = specificPosition;

        stopFling();

        View specificChild = getActiveChild( specificPosition );
        // A small step is possible only when the target child is already active. Otherwise the
        // list is laid out afresh at that item.
        if ( smallStepsAllowed && specificChild != null )
        {
            int totalItemCount = getItemsInAdapter();

            int dy;
            if ( specificPosition == 0 )
            {
                // top item
                dy = specificChild.getTop() - getScrollY() - getScrollPaddingTop();
            }
            else if ( specificPosition == totalItemCount - 1 )
            {
                // bottom item
                dy = specificChild.getBottom() - getScrollY() - ( getHeight() - getScrollPaddingBottom() );
            }
            else
            {
                // anywhere in the middle
                int desiredTop = getHeight() / 2 - specificChild.getHeight() / 2;
                // Centers the item: with height 800 and child height 100, the desired top is 350.
                dy = specificChild.getTop() - getScrollY() - desiredTop;
            }

            scrollBy( 0, dy );
        }
        else
        {
            // The branch opens the limits, relayouts, sets the bar from the item fraction and
            // derives a pixel offset. Item 50 of 101 with a scroll space of 2000 gives 50/100 *
            // 2000 = 1000.
            m_layoutMode = 2;

            resetScrollBoundaries();

            layoutChildren();

            // update position of vertical scrollbar
            updateVertScrollbarPositionItem( specificPosition );

            int totalCount = getItemsInAdapter();
            int scrollTo = (int) ( ( (float) specificPosition / (float) ( totalCount - 1 ) ) * ( (float) m_maxVerScrollSpace ) );
            m_scrollOffsetVert = scrollTo;
        }
    }

    /**
     * @param specificPosition The specific position.
     */
    public void scrollToItemSmoothly( int specificPosition )
    {
        stopFling();

        View specificChild = getActiveChild( specificPosition );
        if ( specificChild != null )
        {
            // The snap target centers the child: top 500, height 100 and view height 800 give
            // -(500 + 50) + 400 = -150. Nothing happens if the child is not active.
            int posY = -( specificChild.getTop() + specificChild.getHeight() / 2 ) + getHeight() / 2;
            m_touchDetector.snapTo( posY );
        }

    }

    public void setScrollListener( ScrollListener scrollListener )
    {
        m_scrollListener = scrollListener;
    }

    @Override
    public void TD_onImmediateTouch( float startVelocityX, float startVelocityY )
    {
        if ( m_scrollListener != null )
        {
            m_scrollListener.onImmediateTouch( startVelocityX, startVelocityY );
        }
    }

    @Override
    public void TD_onLateTouch( float startVelocityX, float startVelocityY )
    {
        if ( m_scrollListener != null )
        {
            m_scrollListener.onLateTouch( startVelocityX, startVelocityY );
        }
    }

    @Override
    public void TD_onFling( float startVelocityX, float startVelocityY )
    {
        // Cleared before the listener is told of the fling.
        m_movingListAllowed = false;

        if ( m_scrollListener != null )
        {
            m_scrollListener.onFling( startVelocityX, startVelocityY );
        }
    }

    @Override
    public void TD_onIdle()
    {
        if ( m_scrollListener != null )
        {
            m_scrollListener.onIdle();
        }

        if ( m_scrollbarVertical != null )
        {
            // Once motion stops, the bar is put to sleep after the listener has been notified.
            m_scrollbarVertical.sleep();
        }
    }
}
