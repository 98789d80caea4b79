/*
 * Turns raw touch events on a view into clicks, long clicks, finger drags and settling or fling
 * animations along one axis, and reports each step to a TouchListener. onTouch runs a state
 * machine. ACTION_DOWN makes the touch a click candidate and schedules a long-press check.
 * Movement beyond a slop makes it an immediate scroll, and moving further after a delay makes it a
 * late scroll. While scrolling, the view follows the finger. When the touch ends, endTouch seeds a
 * Dynamics object with the current position and velocity, and a runnable posted on the view steps
 * it and scrolls the view until it stops. Dynamics positions are the negative of the view's scroll
 * offset, and setDynamics must be called before the first touch because startTouch uses the
 * Dynamics without a null check.
 */
package de.brilaro.android.core.ui.physics;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

import de.brilaro.lib.widget.Dynamics;

/**
 * onTouch returns true for every event, so this listener consumes every event it receives and the
 * view's own touch handling never sees them.
 */
public class TouchDetector implements ITouchDetector, View.OnTouchListener
{

    public static final int LAYOUTMODE_VERTICAL = 0;
    public static final int LAYOUTMODE_HORIZONTAL = 1;
    /**
     * The numeric order matters: the checks that use >= TOUCH_STATE_IMMEDIATE_SCROLL also match
     * LATE_SCROLL and LONG_CLICK.
     */
    private static final int TOUCH_STATE_RESTING = 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_IMMEDIATE_SCROLL = 2;
    private static final int TOUCH_STATE_LATE_SCROLL = 3;
    private static final int TOUCH_STATE_LONG_CLICK = 4;
    /**
     * Exposed through getScrollState; only the dynamics runnable sets FLING, and the two TOUCH
     * states are set when the matching scroll threshold is crossed.
     */
    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_FLING = 1;
    private static final int SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL = 2;
    private static final int SCROLL_STATE_TOUCH_LATE_SCROLL = 3;
    /**
     * Units argument for computeCurrentVelocity: 1000 makes the tracker report pixels per second.
     */
    private static final int PIXELS_PER_SECOND = 1000;
    /**
     * Default in pixels, but the constructor replaces it with the system touch slop, so only the
     * setter can bring back a custom value.
     */
    private static final int TOUCH_IMMEDIATE_SCROLL_THRESHOLD = 10;
    private static final int TOUCH_LATE_SCROLL_THRESHOLD = 60;
    /**
     * Milliseconds since touch-down that must pass before a late scroll can start.
     */
    private static final int TOUCH_LATE_SCROLL_TIME = 300;
    private int m_touchState = TOUCH_STATE_RESTING;
    private int m_scrollState = SCROLL_STATE_IDLE;
    private TouchListener m_target;
    private VelocityTracker m_velocityTracker;
    /**
     * Finger position at touch-down in view coordinates, not content coordinates; drags are
     * measured against it.
     */
    private int m_touchStartX;
    private int m_touchStartY;
    private long m_touchStartTime;
    /**
     * View scroll offsets captured at touch-down; during a drag the view is scrolled to this start
     * value plus the distance the finger has travelled.
     */
    private int m_scrollStartX;
    private int m_scrollStartY;
    private Dynamics m_dynamics;
    private float m_maximumVelocity;
    private int m_touchImmediateScrollThreshold = TOUCH_IMMEDIATE_SCROLL_THRESHOLD;
    private int m_touchLateScrollThreshold = TOUCH_LATE_SCROLL_THRESHOLD;
    private int m_touchLateScrollTime = TOUCH_LATE_SCROLL_TIME;
    private Runnable m_dynamicsRunnable;
    private Runnable m_longPressRunnable;
    /**
     * Gates both finger-driven scrolling and the dynamics runnable. stop clears it, while
     * startTouch and snapTo set it.
     */
    private boolean m_isScrollAllowed;
    private View m_targetView;
    private boolean m_scrollAlways = false;
    private int mLayoutMode = LAYOUTMODE_VERTICAL;
    /**
     * Cleared when a touch ends as a click, so the animation that follows a tap never reports
     * TD_onFling.
     */
    private boolean mIsFlingAllowed;
    /**
     * Kept for the runnable, which reports the fling on a later frame after endTouch has returned.
     */
    private float mLastVelocity = 0;


    public TouchDetector ( TouchListener target, View view, int layoutMode )
    {
        // A null listener is rejected at construction. The view supplies the ViewConfiguration
        // context and is the first target view; onTouch later replaces it with whichever view
        // delivers events.
        if ( target == null )
        {
            throw new IllegalStateException ();
        }
        m_target = target;
        m_maximumVelocity =
            ViewConfiguration
                .get( view.getContext() )
                .getScaledMaximumFlingVelocity();

        m_touchImmediateScrollThreshold =
            ViewConfiguration
                .get( view.getContext() )
                .getScaledTouchSlop();
        m_targetView = view;
        mLayoutMode = layoutMode;
    }


    @Override
    public void snapBack()
    {
        // Pins both limits to the scroll offset saved at touch-down. For example, m_scrollStartY
        // 120 gives min and max of -120. No animation starts here.
        int scrollStart = (mLayoutMode == LAYOUTMODE_VERTICAL) ? m_scrollStartY : m_scrollStartX;
        m_dynamics.setCurrentMaxPosition( -scrollStart );
        m_dynamics.setCurrentMinPosition( -scrollStart );
    }


    @Override
    public void snapTo( int screenPos )
    {
        // nothing to do if already pinned to this position
        if ( (m_dynamics.getCurrentMinPosition() == screenPos) && (m_dynamics.getCurrentMaxPosition() == screenPos) )
        {
            return;
        }
        // Must be set first, because the dynamics runnable returns at once while scrolling is
        // disallowed.
        setScrollingIsAllowed( true );
        m_dynamics.setCurrentMaxPosition( screenPos );
        m_dynamics.setCurrentMinPosition( screenPos );
        // Once both limits equal screenPos, the distance to the limit is nonzero unless the view
        // is already there, so this starts the settle animation.
        scrollInsideLimitsIfNeeded();
    }


    public void setTouchImmediateScrollThreshold( int threshold )
    {
        m_touchImmediateScrollThreshold = threshold;
    }


    public void setTouchLateScrollThreshold( int threshold )
    {
        m_touchLateScrollThreshold = threshold;
    }


    @Override
    public void setScrollAlways( boolean alwaysScroll )
    {
        m_scrollAlways = alwaysScroll;
    }


    public boolean isAtRest()
    {
        return m_scrollState == SCROLL_STATE_IDLE;
    }


    public int getScrollState()
    {
        return m_scrollState;
    }


    /**
     * The runnable is built once and reused, so it converts coordinates with the view passed on
     * the first call. It fires only if the touch is still a click candidate. Only when the
     * listener returns true does the state become LONG_CLICK, and that state keeps ACTION_UP from
     * also firing a click.
     */
    private void startLongPressCheck( final View view )
    {
        if ( m_longPressRunnable == null )
        {
            m_longPressRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if ( (m_touchState == TOUCH_STATE_CLICK)
                        && m_target.TD_longClickAt( screen2ViewX( view, m_touchStartX ),
                            screen2ViewY( view, m_touchStartY ) ) )
                    {
                        m_touchState = TOUCH_STATE_LONG_CLICK;
                    }
                }
            };
        }
        // check for a long click after the system long press timeout
        int d = ViewConfiguration.getLongPressTimeout();
        view.postDelayed( m_longPressRunnable, d );
    }


    @Override
    public boolean isTouch()
    {
        return m_touchState != TOUCH_STATE_RESTING;
    }


    private void startTouch( View view, MotionEvent event )
    {
        // Halts any running animation and recycles the previous tracker, so a new finger-down
        // interrupts a fling in progress.
        stop();

        m_touchStartX = (int) event.getX();
        m_touchStartY = (int) event.getY();
        m_touchStartTime = SystemClock.uptimeMillis();
        m_scrollStartX = view.getScrollX();
        m_scrollStartY = view.getScrollY();
        startLongPressCheck( view );

        // A fresh tracker for each touch; endTouch or stop recycles it.
        m_velocityTracker = VelocityTracker.obtain();
        m_velocityTracker.addMovement( event );
        m_touchState = TOUCH_STATE_CLICK;
        m_isScrollAllowed = true;
        mIsFlingAllowed = true;
        // Clears limits pinned by snapTo or snapBack, so the new touch can scroll freely.
        m_dynamics.resetMaxMinPosition();
    }


    @Override
    public void setScrollingIsAllowed( boolean isAllowed )
    {
        m_isScrollAllowed = isAllowed;
    }


    @Override
    public void stop()
    {
        // Clearing this makes any runnable that is already queued return without scrolling. The
        // pending long-press check and the touch state are left unchanged.
        m_isScrollAllowed = false;
        if ( m_targetView != null )
        {
            m_targetView.removeCallbacks( m_dynamicsRunnable );
        }
        if ( m_velocityTracker != null )
        {
            m_velocityTracker.recycle();
            m_velocityTracker = null;
        }
        m_scrollState = SCROLL_STATE_IDLE;
    }


    /**
     * Serves both real finger-ups and the scrollInside methods, which pass a distance as a
     * synthetic velocity to start an animation. It recycles the tracker, cancels the long-press
     * check, seeds the dynamics with the negated current scroll and the velocity, and posts the
     * runnable.
     */
    private void endTouch( final View v, float velocity )
    {
        if ( m_velocityTracker != null )
        {
            m_velocityTracker.recycle();
            m_velocityTracker = null;
        }
        if ( m_longPressRunnable != null )
        {
            v.removeCallbacks( m_longPressRunnable );
        }

        mLastVelocity = velocity;

        if ( m_dynamicsRunnable == null )
        {
            // Created once, so it keeps scrolling the view passed on the first call.
            m_dynamicsRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if ( (m_dynamics == null) || (!m_isScrollAllowed) )
                    {
                        return;
                    }
                    // update advances the simulation and reports whether it is still moving; each
                    // frame the view is scrolled to the negated position.
                    boolean isMoving = m_dynamics.update( AnimationUtils.currentAnimationTimeMillis() );
                    if ( mLayoutMode == LAYOUTMODE_VERTICAL )
                    {
                        v.scrollTo( 0, (int) -m_dynamics.getPosition() );
                    }
                    else
                    {
                        v.scrollTo( (int) -m_dynamics.getPosition(), 0 );
                    }

                    if ( isMoving )
                    {
                        // Fires TD_onFling at most once per animation, on the first moving frame,
                        // and never after a tap.
                        if ( (mIsFlingAllowed) && (m_scrollState != SCROLL_STATE_FLING) )
                        {
                            m_scrollState = SCROLL_STATE_FLING;
                            if ( mLayoutMode == LAYOUTMODE_VERTICAL )
                            {
                                m_target
                                    .TD_onFling( 0, mLastVelocity );
                            }
                            else
                            {
                                m_target
                                    .TD_onFling( mLastVelocity, 0 );
                            }
                        }
                        // Reposts every 16 ms, about one frame at 60 Hz, until the dynamics
                        // reports no movement.
                        v.postDelayed( this, 16 );
                    }
                    else
                    {
                        // Reached once the dynamics stops; the listener learns that the view has
                        // settled.
                        m_scrollState = SCROLL_STATE_IDLE;
                        m_target.TD_onIdle();
                    }
                }
            };
        }

        // Without a Dynamics nothing is animated, but the touch state is still reset below.
        if ( m_dynamics != null )
        {
            if ( mLayoutMode == LAYOUTMODE_VERTICAL )
            {
                m_dynamics.setState(
                    -v.getScrollY(),
                    velocity,
                    AnimationUtils.currentAnimationTimeMillis() );
            }
            else
            {
                m_dynamics.setState(
                    -v.getScrollX(),
                    velocity,
                    AnimationUtils.currentAnimationTimeMillis() );
            }
            v.post( m_dynamicsRunnable );
        }
        m_touchState = TOUCH_STATE_RESTING;
    }


    /**
     * Moves the dynamics to the view's current scroll with zero velocity, for example after the
     * view was scrolled directly; m_dynamics must already be set.
     */
    public void resetDynamics()
    {
        if ( m_targetView != null )
        {

            if ( mLayoutMode == LAYOUTMODE_VERTICAL )
            {
                m_dynamics.setState(
                    -m_targetView.getScrollY(),
                    0,
                    AnimationUtils.currentAnimationTimeMillis() );
            }
            else
            {
                m_dynamics.setState(
                    -m_targetView.getScrollX(),
                    0,
                    AnimationUtils.currentAnimationTimeMillis() );
            }
        }
    }


    @Override
    public void offsetDynamics( int offset )
    {
        // Shifts the dynamics and the saved scroll start together, so that a drag in progress
        // continues from the same finger position after the content moved. For example, offset 50
        // with m_scrollStartY 200 leaves 150.
        if ( mLayoutMode == LAYOUTMODE_VERTICAL )
        {
            if ( m_targetView != null )
            {
                m_dynamics.offsetPosition( offset );
            }
            m_scrollStartY -= offset;
        }
        else
        {
            if ( m_targetView != null )
            {
                m_dynamics.offsetPosition( offset );
            }
            m_scrollStartX -= offset;
        }
    }


    public void screen2View( MotionEvent e )

    {
        screen2View( m_targetView, e );
    }


    /**
     * Rewrites the event in place into content coordinates by adding the view's scroll offsets.
     */
    public void screen2View( View view, MotionEvent e )
    {
        e.setLocation( e.getX() + view.getScrollX(), e.getY()
            + view.getScrollY() );
    }


    public int screen2ViewX( int x )
    {
        return screen2ViewX( m_targetView, x );
    }


    public int screen2ViewX( View view, int x )
    {
        // For example, x 40 with scrollX 300 gives content x 340.
        return x + view.getScrollX();
    }


    public int screen2ViewY( int y )
    {
        return screen2ViewY( m_targetView, y );
    }


    public int screen2ViewY( View view, int y )
    {
        return y + view.getScrollY();
    }


    @Override
    public void setDynamics( Dynamics dynamics )
    {
        // Copies the old position and velocity into the new Dynamics, so swapping implementations
        // mid-animation keeps the motion continuous.
        if ( m_dynamics != null )
        {
            dynamics.setState(
                m_dynamics.getPosition(),
                m_dynamics.getVelocity(),
                AnimationUtils.currentAnimationTimeMillis() );
        }
        m_dynamics = dynamics;
    }


    @Override
    public boolean onTouch( final View v, MotionEvent event )
    {
        // Tracks the last view that delivered an event, so stop and the scrollInside methods act
        // on it.
        m_targetView = v;
        int xCoordinate = (int) event.getX();
        int yCoordinate = (int) event.getY();

        // getAction is compared unmasked: ACTION_CANCEL and every action not listed, pointer
        // actions included, fall to the default branch, which ends the touch with zero velocity.
        int action = event.getAction();
        float velocity = 0;
        switch ( action )
        {
            case MotionEvent.ACTION_DOWN:
                startTouch( v, event );
                m_target.TD_downAt( screen2ViewX( v, xCoordinate ),
                    screen2ViewY( v, yCoordinate ) );
                break;

            // A tap ends with zero velocity and no fling. A scroll, or a long click (state 4),
            // measures velocity on the scroll axis. endTouch then starts the animation before
            // TD_upAt is called.
            case MotionEvent.ACTION_UP:

                // check if we should fire a click
                if ( m_touchState == TOUCH_STATE_CLICK )
                {
                    m_target.TD_clickAt( screen2ViewX( v, xCoordinate ),
                        screen2ViewY( v, yCoordinate ) );
                    mIsFlingAllowed = false;
                }

                // or just end a scroll (i.e. get the current velocity)
                else if ( (m_touchState >= TOUCH_STATE_IMMEDIATE_SCROLL)
                    && (m_velocityTracker != null) )
                {
                    // Adds the lift-off event before computing, so the final movement counts
                    // toward the fling velocity.
                    m_velocityTracker.addMovement( event );
                    m_velocityTracker.computeCurrentVelocity( PIXELS_PER_SECOND,
                        m_maximumVelocity );
                    velocity =
                        (mLayoutMode == LAYOUTMODE_VERTICAL) ? m_velocityTracker.getYVelocity() : m_velocityTracker
                            .getXVelocity();
                }

                endTouch( v, velocity );
                m_target.TD_upAt( screen2ViewX( v, xCoordinate ),
                    screen2ViewY( v, yCoordinate ) );
                break;

            case MotionEvent.ACTION_MOVE:

                if ( m_touchState == TOUCH_STATE_IMMEDIATE_SCROLL )
                {
                    // we already know this finger wants to scroll,
                    // so we just check for the late scroll threshold
                    if ( (m_velocityTracker != null)
                        && startLateScrollIfNeeded( v, xCoordinate, yCoordinate ) )
                    {
                        // A late scroll needs more than 60 px of travel from the start and more
                        // than 300 ms since down. The state then becomes LATE_SCROLL, so
                        // TD_onLateTouch fires only once per touch.
                        m_velocityTracker.addMovement( event );
                        m_velocityTracker.computeCurrentVelocity( PIXELS_PER_SECOND,
                            m_maximumVelocity );
                        m_target.TD_onLateTouch(
                            m_velocityTracker
                                .getXVelocity(),
                            m_velocityTracker
                                .getYVelocity() );

                    }
                }
                else if ( (m_touchState == TOUCH_STATE_CLICK)
                    && (m_velocityTracker != null) )
                {
                    // a click turns into a scroll once the finger leaves
                    // the immediate scroll threshold
                    if ( startImmediateScrollIfNeeded( v, xCoordinate,
                        yCoordinate ) )
                    {
                        // Reached only on the move that crosses the slop, so TD_onImmediateTouch
                        // fires once per touch.
                        m_velocityTracker.addMovement( event );
                        m_velocityTracker.computeCurrentVelocity( PIXELS_PER_SECOND,
                            m_maximumVelocity );
                        m_target.TD_onImmediateTouch(
                            m_velocityTracker
                                .getXVelocity(),
                            m_velocityTracker
                                .getYVelocity() );
                    }
                }

                // change the view position
                if ( (m_scrollAlways) || (m_touchState >= TOUCH_STATE_IMMEDIATE_SCROLL) )
                {
                    // m_scrollAlways lets the view follow even a click candidate. For example,
                    // m_scrollStartY 100, m_touchStartY 500 and finger at 420 give scrollTo(0,
                    // 180).
                    if ( m_isScrollAllowed )
                    {
                        if ( m_velocityTracker != null )
                        {
                            // Every drag move feeds the tracker, so the velocity measured at
                            // ACTION_UP reflects the whole drag.
                            m_velocityTracker.addMovement( event );
                        }
                        if ( mLayoutMode == LAYOUTMODE_VERTICAL )
                        {
                            v.scrollTo( 0,
                                m_scrollStartY + (m_touchStartY - yCoordinate) );
                        }
                        else
                        {
                            v.scrollTo(
                                m_scrollStartX + (m_touchStartX - xCoordinate),
                                0 );
                        }
                    }
                }
                break;
            default:
                endTouch( v, 0 );
                break;
        }
        return true;
    }


    private boolean startImmediateScrollIfNeeded( View view, int xCoordinate,
        int yCoordinate )
    {
        // A box test: moving past the threshold on either axis is enough. For example, with
        // threshold 8 and start (100,100), a move to (100,109) triggers it. It also cancels the
        // long-press check.
        if ( (xCoordinate < m_touchStartX - m_touchImmediateScrollThreshold)
            || (xCoordinate > m_touchStartX + m_touchImmediateScrollThreshold)
            || (yCoordinate < m_touchStartY - m_touchImmediateScrollThreshold)
            || (yCoordinate > m_touchStartY + m_touchImmediateScrollThreshold) )
        {
            view.removeCallbacks( m_longPressRunnable );
            m_touchState = TOUCH_STATE_IMMEDIATE_SCROLL;
            m_scrollState = SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL;
            return true;
        }
        return false;
    }


    private boolean startLateScrollIfNeeded( View view, int xCoordinate,
        int yCoordinate )
    {
        // Time since touch-down; both the distance condition and this time condition must hold.
        long diff = SystemClock.uptimeMillis() - m_touchStartTime;
        if ( ((xCoordinate < m_touchStartX - m_touchLateScrollThreshold)
            || (xCoordinate > m_touchStartX + m_touchLateScrollThreshold)
            || (yCoordinate < m_touchStartY - m_touchLateScrollThreshold) || (yCoordinate > m_touchStartY
            + m_touchLateScrollThreshold))
            && (diff > m_touchLateScrollTime) )
        {
            m_touchState = TOUCH_STATE_LATE_SCROLL;
            m_scrollState = SCROLL_STATE_TOUCH_LATE_SCROLL;
            return true;
        }
        return false;
    }


    public void scrollInsideLimitsIfNeeded()
    {
        if ( (m_dynamics != null) && (m_targetView != null) )
        {
            // The signed distance to the nearest limit is passed to endTouch as a velocity, so the
            // dynamics animates the view back inside; at zero nothing happens.
            float delta = m_dynamics.getDistanceToLimit();
            if ( delta != 0 )
            {
                endTouch( m_targetView, delta );
            }
        }
    }


    @Override
    public boolean scrollInsideMinLimitIfNeeded( int min )
    {
        if ( (m_dynamics != null) && (m_targetView != null) )
        {
            // Same as scrollInsideLimitsIfNeeded but against the given minimum; returns true only
            // when an animation was started.
            float delta = m_dynamics.getDistanceToMinPosition( min );
            if ( delta != 0 )
            {
                endTouch( m_targetView, delta );
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean scrollInsideMaxLimitIfNeeded( int max )
    {
        if ( (m_dynamics != null) && (m_targetView != null) )
        {
            // Mirror of the minimum case, measured against the given maximum.
            float delta = m_dynamics.getDistanceToMaxPosition( max );
            if ( delta != 0 )
            {
                endTouch( m_targetView, delta );
                return true;
            }
        }
        return false;
    }
}
