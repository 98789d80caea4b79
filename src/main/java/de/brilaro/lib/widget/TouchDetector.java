package de.brilaro.lib.widget;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;

/**
 * Note: cannot be used in combination with any on...-event handler, because
 * it needs touch events, otherwise it will not be possible to scroll the view
 *
 */
public class TouchDetector implements ITouchDetector, View.OnTouchListener
{

	private static final int PIXELS_PER_SECOND = 1000;
	private static final int TOUCH_STATE_RESTING = 0;
	private static final int TOUCH_STATE_CLICK = 1;
	private static final int TOUCH_STATE_IMMEDIATE_SCROLL = 2;
	private static final int TOUCH_STATE_LATE_SCROLL = 3;
	private static final int TOUCH_STATE_LONG_CLICK = 4;
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_FLING = 1;
	private static final int SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL = 2;
	private static final int SCROLL_STATE_TOUCH_LATE_SCROLL = 3;
	private static final int TOUCH_IMMEDIATE_SCROLL_THRESHOLD = 10;
	private static final int TOUCH_LATE_SCROLL_THRESHOLD = 60;
	private static final int TOUCH_LATE_SCROLL_TIME = 300;
	private int m_touchState = TOUCH_STATE_RESTING;
	private int m_scrollState = SCROLL_STATE_IDLE;
	private int m_touchStartX;
	private int m_touchStartY;
	private int m_scrollStartX;
	private int m_scrollStartY;
	private int m_touchImmediateScrollThreshold = TOUCH_IMMEDIATE_SCROLL_THRESHOLD;
	private int m_touchLateScrollThreshold = TOUCH_LATE_SCROLL_THRESHOLD;
	private int m_touchLateScrollTime = TOUCH_LATE_SCROLL_TIME;
	private long m_touchStartTime;
	private boolean m_scrollAlways = false;
	private boolean m_isScrollAllowed;

	private VelocityTracker m_velocityTracker;
	private float m_maximumVelocity;

	private TouchListener m_target;
	private Dynamics m_dynamics;
	private Runnable m_longPressRunnable;
	private Runnable m_dynamicsRunnable;
	private View m_targetView;

	public TouchDetector(TouchListener target, View targetView)
	{
		// The target view is not checked for null here, and the constructor reads its context
		// right away.
		if (target == null)
			throw new IllegalStateException();

		m_target = target;
		final ViewConfiguration configuration = ViewConfiguration.get(targetView.getContext());
		m_maximumVelocity = configuration.getScaledMaximumFlingVelocity();
		m_targetView = targetView;
	}

	/**
	 * sets both limits to the scroll position at the start of the last touch
	 * 
	 * @see de.brilaro.lib.widget.ITouchDetector#snapBack()
	 */
	public void snapBack()
	{
		// Positions in Dynamics have the opposite sign to the view's scrollY; it scrolls to
		// -position.
		m_dynamics.setCurrentMaxPosition(-m_scrollStartY);
		m_dynamics.setCurrentMinPosition(-m_scrollStartY);
	}

	/**
	 * sets both limits to the given position, allows scrolling and scrolls
	 * inside the limits if needed. For further details see documentation of
	 * supertype
	 * 
	 * @see de.brilaro.lib.widget.ITouchDetector#snapTo(int)
	 */
	public void snapTo(int position)
	{
		// Only does something when the limits actually change, so repeated calls with the same
		// position do not restart the animation.
		if (m_dynamics.getCurrentMinPosition() != position || m_dynamics.getCurrentMaxPosition() != position)
		{
			setScrollingIsAllowed(true);

			m_dynamics.setCurrentMaxPosition(position);
			m_dynamics.setCurrentMinPosition(position);
			scrollInsideLimitsIfNeeded();
		}
	}

	/**
	 * sets the threshold in pixels for immediate scroll action
	 * 
	 * @param threshold
	 */
	public void setTouchImmediateScrollThreshold(int threshold)
	{
		m_touchImmediateScrollThreshold = threshold;
	}

	/**
	 * sets the distance threshold for late scroll action
	 * 
	 * @param threshold
	 */
	public void setTouchLateScrollThreshold(int threshold)
	{
		m_touchLateScrollThreshold = threshold;
	}

	/**
	 * @param scrollAlways
	 *            if true, move events scroll the view
	 */
	public void setScrollAlways(boolean scrollAlways)
	{
		m_scrollAlways = scrollAlways;
	}

	/**
	 * 
	 * @return true, if the pane is not scrolling
	 */
	public boolean isAtRest()
	{
		return m_scrollState == SCROLL_STATE_IDLE;
	}

	/**
	 * 
	 * @return one of: SCROLL_STATE_IDLE, SCROLL_STATE_FLING,
	 *         SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL, SCROLL_STATE_TOUCH_LATE_SCROLL
	 */
	public int getScrollState()
	{
		return m_scrollState;
	}

	/**
	 * The runnable is created once and reused; it does nothing unless the touch is still a plain
	 * click when the long-press timeout runs out. If TD_longClickAt returns true, the later UP
	 * reports no click.
	 */
	private void startLongPressCheck(final View v)
	{
		if (m_longPressRunnable == null)
		{
			m_longPressRunnable = new Runnable()
			{
				public void run()
				{
					if (m_touchState == TOUCH_STATE_CLICK)
					{
						if (m_target.TD_longClickAt(screen2ViewX(v, m_touchStartX), screen2ViewY(v, m_touchStartY)))
						{
							m_touchState = TOUCH_STATE_LONG_CLICK;
						}
					}
				}
			};
		}
		v.postDelayed(m_longPressRunnable, ViewConfiguration.getLongPressTimeout());
	}

	/**
	 * 
	 * @return true, if the pane is currently touched
	 */
	public boolean isTouch()
	{
		return m_touchState != TOUCH_STATE_RESTING;
	}
	/**
	 * Called on ACTION_DOWN. Stops a running fling, starts the long press check
	 * and resets the limits of the dynamics.
	 * 
	 * @param v
	 * @param event
	 */
	private void startTouch(View v, MotionEvent event)
	{
		// A new touch stops any running fling animation before the start position is taken.
		v.removeCallbacks(m_dynamicsRunnable);

		m_touchStartX = (int) event.getX();
		m_touchStartY = (int) event.getY();
		m_touchStartTime = SystemClock.uptimeMillis();
		m_scrollStartX = v.getScrollX();
		m_scrollStartY = v.getScrollY();

		startLongPressCheck(v);

		m_velocityTracker = VelocityTracker.obtain();
		m_velocityTracker.addMovement(event);

		m_touchState = TOUCH_STATE_CLICK;
		m_isScrollAllowed = true;

		// Requires setDynamics to have been called first; m_dynamics is used here without a null
		// check.
		m_dynamics.resetMaxMinPosition();
	}

	/**
	 * will allow the scrolling, until stop() is called
	 * 
	 * @see de.brilaro.lib.widget.ITouchDetector#setScrollingIsAllowed(boolean)
	 */
	public void setScrollingIsAllowed(boolean allowed)
	{
		this.m_isScrollAllowed = allowed;
	}
	/**
	 * Sets the m_isScrollAllowed flag to false, stops the dynamics runnable,
	 * releases the velocity tracker and sets the scroll state to idle
	 * 
	 * @see de.brilaro.lib.widget.ITouchDetector#stop()
	 */
	public void stop()
	{
		m_isScrollAllowed = false;

		if (m_targetView != null)
			m_targetView.removeCallbacks(m_dynamicsRunnable);
		if (m_velocityTracker != null)
		{
			m_velocityTracker.recycle();
			m_velocityTracker = null;
		}

		m_scrollState = SCROLL_STATE_IDLE;
	}
	private void endTouch(final View v, final float velocity)
	{
		if (m_velocityTracker != null)
		{
			m_velocityTracker.recycle();
			m_velocityTracker = null;
		}
		if (m_longPressRunnable != null)
		{
			v.removeCallbacks(m_longPressRunnable);
		}
		// The runnable is created once and keeps the view and velocity from the first endTouch
		// call. Later flings report that first velocity to TD_onFling.
		if (m_dynamicsRunnable == null)
		{
			m_dynamicsRunnable = new Runnable()
			{
				public void run()
				{
					if (m_dynamics != null && m_isScrollAllowed)
					{
						boolean isRunning = m_dynamics.update(AnimationUtils.currentAnimationTimeMillis());
						// The view only ever scrolls vertically, and x is always 0.
						v.scrollTo(0, (int) -m_dynamics.getPosition());
						if (isRunning)
						{
							if (m_scrollState != SCROLL_STATE_FLING)
							{
								m_scrollState = SCROLL_STATE_FLING;
								m_target.TD_onFling(0, velocity);
							}
							// Reposts every 16 ms, about 60 frames per second, until update
							// reports the motion has ended. The loop also stops when scrolling is
							// not allowed.
							v.postDelayed(this, 16);
						}
						else
						{
							m_scrollState = SCROLL_STATE_IDLE;
							m_target.TD_onIdle();
						}
					}
				}
			};
		}
		if (m_dynamics != null)
		{
			m_dynamics.setState(-v.getScrollY(), velocity, AnimationUtils.currentAnimationTimeMillis());
			// Posting restarts the loop from the new state that setState just set.
			v.post(m_dynamicsRunnable); // this also starts the runnable from
										// the
										// beginning
		}
		// The touch state goes back to resting even when there is no dynamics object, so isTouch
		// turns false.
		m_touchState = TOUCH_STATE_RESTING;
	}
	/**
	 * Resets the dynamics to the current scroll position and velocity 0,
	 * considering the current system time
	 */
	public void resetDynamics()
	{
		if (m_targetView != null)
			m_dynamics.setState(-m_targetView.getScrollY(), 0, AnimationUtils.currentAnimationTimeMillis());
	}
	/**
	 * same as screen2View(m_targetView, e)
	 * 
	 * @param e
	 */
	public void screen2View(MotionEvent e)
	{
		screen2View(m_targetView, e);
	}
	/**
	 * moves the location of the event by the scroll offset of the view, so the
	 * event will correctly represent the content in the view.
	 * 
	 * @param v
	 * @param e
	 */
	public void screen2View(View v, MotionEvent e)
	{
		e.setLocation(e.getX() + v.getScrollX(), e.getY() + v.getScrollY());
	}
	/**
	 * same as screen2ViewX(m_targetView, x)
	 * 
	 * @param x
	 * @return
	 */
	public int screen2ViewX(int x)
	{
		return screen2ViewX(m_targetView, x);
	}
	/**
	 * adds the horizontal scroll offset of the view, so the coordinate x will
	 * correctly represent the content in the view. See
	 * screen2View(View v, MotionEvent e) for additional information.
	 * 
	 * @param v
	 * @param x
	 */
	public int screen2ViewX(View v, int x)
	{
		return v.getScrollX() + x;
	}
	/**
	 * same as screen2ViewY(m_targetView, y)
	 * 
	 * @param y
	 * @return
	 */
	public int screen2ViewY(int y)
	{
		return screen2ViewY(m_targetView, y);
	}
	/**
	 * adds the vertical scroll offset of the view, so the coordinate y will
	 * correctly represent the content in the view. See
	 * screen2View(View v, MotionEvent e) for additional information.
	 * 
	 * @param v
	 * @param y
	 */
	public int screen2ViewY(View v, int y)
	{
		return v.getScrollY() + y;
	}
	public void setDynamics(Dynamics dynamics)
	{
		if (m_dynamics != null)
		{
			// The new dynamics takes over the old position and velocity, so a running fling goes
			// on without a jump.
			dynamics.setState(m_dynamics.getPosition(), m_dynamics.getVelocity(),
					AnimationUtils.currentAnimationTimeMillis());
		}
		m_dynamics = dynamics;

	}
	public boolean onTouch(View v, MotionEvent event)
	{
		// The last touched view becomes the default for the screen2View helpers and for stop.
		m_targetView = v;
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				startTouch(v, event);
				m_target.TD_downAt(screen2ViewX(v, x), screen2ViewY(v, y));
				break;

			case MotionEvent.ACTION_UP:
				float velocity = 0;
				if (m_touchState == TOUCH_STATE_CLICK)
				{
					m_target.TD_clickAt(screen2ViewX(v, x), screen2ViewY(v, y));
				}
				else if (m_touchState >= TOUCH_STATE_IMMEDIATE_SCROLL)
				{
					if (m_velocityTracker != null)
					{
						m_velocityTracker.addMovement(event);
						final VelocityTracker velocityTracker = m_velocityTracker;
						velocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND, m_maximumVelocity);
						velocity = velocityTracker.getYVelocity();
					}
				}
				endTouch(v, velocity);
				m_target.TD_upAt(screen2ViewX(v, x), screen2ViewY(v, y));
				break;

			case MotionEvent.ACTION_MOVE:
				if (m_touchState == TOUCH_STATE_IMMEDIATE_SCROLL)
				{
					if (m_velocityTracker != null)
					{
						if (startLateScrollIfNeeded(v, x, y))
						{
							m_velocityTracker.addMovement(event);
							m_velocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND, m_maximumVelocity);
							m_target.TD_onLateTouch(m_velocityTracker.getXVelocity(), m_velocityTracker.getYVelocity());
						}
					}
				}
				else if (m_touchState == TOUCH_STATE_CLICK)
				{
					if (m_velocityTracker != null)
					{
						if (startImmediateScrollIfNeeded(v, x, y))
						{
							m_velocityTracker.addMovement(event);
							m_velocityTracker.computeCurrentVelocity(PIXELS_PER_SECOND, m_maximumVelocity);
							m_target.TD_onImmediateTouch(m_velocityTracker.getXVelocity(),
									m_velocityTracker.getYVelocity());
						}
					}
				}

				if (m_scrollAlways || m_touchState >= TOUCH_STATE_IMMEDIATE_SCROLL)
				{
					if (m_isScrollAllowed)
					{
						if (m_velocityTracker != null)
						{
							m_velocityTracker.addMovement(event);
						}
						// Follows the finger vertically: moving up by 20 px from the start raises
						// scrollY by 20.
						v.scrollTo(0, m_scrollStartY + (m_touchStartY - y));
					}
				}
				break;
			default:
				// Cancel and any other action end the touch with no fling velocity.
				endTouch(v, 0);
				break;
		}
		return true;
	}
	/**
	 * @param v
	 * @param x
	 * @param y
	 * @return true, if a new scroll was started
	 */
	private boolean startImmediateScrollIfNeeded(View v, int x, int y)
	{
		boolean res = false;
		// This is a square box around the start point, not a circle. With a threshold of 10 px, a
		// move of 11 px along one axis is enough.
		if (x < m_touchStartX - m_touchImmediateScrollThreshold || x > m_touchStartX + m_touchImmediateScrollThreshold
				|| y < m_touchStartY - m_touchImmediateScrollThreshold
				|| y > m_touchStartY + m_touchImmediateScrollThreshold)
		{
			v.removeCallbacks(m_longPressRunnable);
			m_touchState = TOUCH_STATE_IMMEDIATE_SCROLL;
			m_scrollState = SCROLL_STATE_TOUCH_IMMEDIATE_SCROLL;
			res = true;
		}
		return res;
	}
	/**
	 * @param v
	 * @param x
	 * @param y
	 * @return true, if a new scroll was started
	 */
	private boolean startLateScrollIfNeeded(View v, int x, int y)
	{
		boolean res = false;
		// A late scroll needs both a larger distance and more than m_touchLateScrollTime ms since
		// the touch began (300 ms by default).
		long timeDiff = SystemClock.uptimeMillis() - m_touchStartTime;
		if ((x < m_touchStartX - m_touchLateScrollThreshold || x > m_touchStartX + m_touchLateScrollThreshold
				|| y < m_touchStartY - m_touchLateScrollThreshold || y > m_touchStartY + m_touchLateScrollThreshold)
				&& timeDiff > m_touchLateScrollTime)
		{
			m_touchState = TOUCH_STATE_LATE_SCROLL;
			m_scrollState = SCROLL_STATE_TOUCH_LATE_SCROLL;
			res = true;
		}
		return res;
	}

	public void scrollInsideLimitsIfNeeded()
	{
		if (m_dynamics != null && m_targetView != null)
		{
			// The distance to the limit is used as the starting velocity for the fling back inside
			// the limits.
			float velocity = m_dynamics.getDistanceToLimit();
			if (velocity != 0)
				endTouch(m_targetView, velocity);
		}
	}

	public boolean scrollInsideMinLimitIfNeeded(int limit)
	{
		if (m_dynamics != null && m_targetView != null)
		{
			float velocity = m_dynamics.getDistanceToMinPosition(limit);
			if (velocity != 0)
			{
				endTouch(m_targetView, velocity);
				return true;
			}
		}
		return false;
	}
	public boolean scrollInsideMaxLimitIfNeeded(int limit)
	{
		if (m_dynamics != null && m_targetView != null)
		{
			float velocity = m_dynamics.getDistanceToMaxPosition(limit);
			if (velocity != 0)
			{
				endTouch(m_targetView, velocity);
				return true;
			}
		}
		return false;
	}
}
