package de.brilaro.lib.view.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * A class that encapsulates a translation animation over rectangle components
 * it provides the current left top right bottom values by simple access to the
 * members.
 * 
 */
public class LayoutAnimation {
	private Interpolator m_interpolator;

	/**
	 * Duration in ms
	 */
	private long m_duration = 1000;

	private long m_timeStartOffset = 0;
	private long m_timeStart;

	private boolean m_finished = true;

	/**
	 * current values
	 */
	public int left, top, right, bottom;

	/**
	 * from values
	 */
	private int m_lFrom, m_tFrom, m_rFrom, m_bFrom;
	/**
	 * to values
	 */
	private int m_lTo, m_tTo, m_rTo, m_bTo;
	/**
	 * delta values
	 */
	private int m_lDelta, m_tDelta, m_rDelta, m_bDelta;

	/**
	 * Creates a new LayoutAnimation. Remember to call setFrom setTo or
	 * setFromAsTo, before calling start
	 * 
	 */
	public LayoutAnimation() {
	}

	/**
	 * Creates a new LayoutAnimation whose from and to values are the given bounds.
	 */
	public LayoutAnimation(int l, int t, int r, int b) {
		setFromAsTo(l, t, r, b);
	}

	/**
	 * Creates a new LayoutAnimation from and to values. Remember to call start!
	 */
	public LayoutAnimation(int fromL, int fromT, int fromR, int fromB, int tL,
			int tT, int tR, int tB) {
		// Unlike setFromAsTo, this does not set the public current values. They stay 0 until start
		// or update is called.
		m_lFrom = fromL;
		m_tFrom = fromT;
		m_rFrom = fromR;
		m_bFrom = fromB;
		m_lTo = tL;
		m_tTo = tT;
		m_rTo = tR;
		m_bTo = tB;

		updateDeltas();

	}

	/**
	 * Returns the duration in ms
	 */
	public long getDuration() {
		return m_duration;
	}

	/**
	 * Sets the duration
	 * 
	 * @param duration
	 */
	public void setDuration(long duration) {
		m_duration = duration;
	}

	/**
	 * Sets the start delay in ms
	 * 
	 * @param startOffset
	 */
	public void setStartOffset(long startOffset) {
		m_timeStartOffset = startOffset;
	}

	public long getStartOffset() {
		return m_timeStartOffset;
	}

	private void updateDeltas() {
		m_lDelta = m_lTo - m_lFrom;
		m_tDelta = m_tTo - m_tFrom;
		m_rDelta = m_rTo - m_rFrom;
		m_bDelta = m_bTo - m_bFrom;
	}

	/**
	 * Starts this animation from the current point in time, using the current
	 * AnimationUtils.currentAnimationTimeMillis
	 */
	public void start() {
		m_timeStart = AnimationUtils.currentAnimationTimeMillis();
		update();
		// Set after update because update may already report finished. For example, when the start
		// offset is negative enough, start still leaves the animation running until the next
		// update.
		m_finished = false;
	}

	/**
	 * Sets the from values for this animation
	 */
	public void setFrom(int l, int t, int r, int b) {
		m_lFrom = l;
		m_tFrom = t;
		m_rFrom = r;
		m_bFrom = b;
		updateDeltas();
	}

	/**
	 * Sets the to values for this animation
	 */
	public void setTo(int l, int t, int r, int b) {
		m_lTo = l;
		m_tTo = t;
		m_rTo = r;
		m_bTo = b;
		updateDeltas();

	}

	/**
	 * Sets the from and to values for this animation
	 */
	public void setFromTo(int fl, int ft, int fr, int fb, int tl, int tt,
			int tr, int tb) {
		m_lFrom = fl;
		m_tFrom = ft;
		m_rFrom = fr;
		m_bFrom = fb;
		m_lTo = tl;
		m_tTo = tt;
		m_rTo = tr;
		m_bTo = tb;
		updateDeltas();
	}

	/**
	 * Sets the to and from values to the same state.
	 */
	public void setFromAsTo(int l, int t, int r, int b) {
		// Also sets the current values, so left, top, right and bottom can be read before start is
		// called.
		m_lTo = l;
		m_lFrom = l;
		left = l;
		m_tTo = t;
		m_tFrom = t;
		top = t;
		m_rTo = r;
		m_rFrom = r;
		right = r;
		m_bTo = b;
		m_bFrom = b;
		bottom = b;
		updateDeltas();
	}

	/**
	 * An interpolator defines the rate of change of an animation. This allows
	 * the basic animation effects (alpha, scale, translate, rotate) to be
	 * accelerated, decelerated, repeated, etc.
	 * 
	 * @param interpolator
	 */
	public void setInterpolator(Interpolator interpolator) {
		m_interpolator = interpolator;
	}

	/**
	 * Returns the current interpolator
	 */
	public Interpolator getInterpolator() {
		return m_interpolator;
	}

	/**
	 * Calculates the current value based on the current animation time
	 * (AnimationUtils.currentAnimationTimeMillis). If passed time minus start
	 * was lesser than 0.f, 0.f is the lower bound. If passed time over start
	 * plus duration, it is set to the end animation value (to) and finished is
	 * set to true.
	 * 
	 * @return true if the animation is finished
	 */
	public boolean update() {

		// Falls back to accelerate/decelerate lazily when no interpolator was set.
		if (m_interpolator == null) {
			m_interpolator = new AccelerateDecelerateInterpolator();
		}

		long now = AnimationUtils.currentAnimationTimeMillis();

		// Progress counts from start time plus offset. For example, with duration 1000 and offset
		// 200, 700 ms after start gives (700-200)/1000 = 0.5. Before the offset has passed, the
		// value clamps to 0, which keeps the from values.
		float timePast = Math
				.max(((float) (now - (m_timeStart + m_timeStartOffset)))
						/ m_duration, 0.f);

		float interpolatedTime = m_interpolator.getInterpolation(timePast);

		// At exactly 1.0 the interpolated branch still runs. The animation counts as finished only
		// once progress exceeds 1, so the end values are only guaranteed after that.
		if (timePast > 1.f) {
			// clip to end time
			m_finished = true;
			left = m_lTo;
			top = m_tTo;
			right = m_rTo;
			bottom = m_bTo;
		} else {
			// interpolate
			left = (int) (m_lFrom + (m_lDelta * interpolatedTime));
			top = (int) (m_tFrom + (m_tDelta * interpolatedTime));
			right = (int) (m_rFrom + (m_rDelta * interpolatedTime));
			bottom = (int) (m_bFrom + (m_bDelta * interpolatedTime));

		}

		return m_finished;
	}

	/**
	 * True if the animation is finished.
	 */
	public boolean isFinished() {
		return m_finished;
	}

	/**
	 * Returns the current width of this animation (right - left)
	 */
	public int getWidth(){
		return right - left;
	}
	
	/**
	 * Returns the current height of this animation (bottom - top)
	 */
	public int getHeight(){
		return bottom - top;
	}
}
