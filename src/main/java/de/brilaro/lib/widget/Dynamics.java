package de.brilaro.lib.widget;

/**
 * The motion of a scroll position after the finger is lifted: a subclass moves
 * {@link #m_position} in {@link #onUpdate(long, long)}; this class keeps the limits the position
 * may take and switches to the snapping state once the position has left them.
 */
public abstract class Dynamics {
    /** state of a normal fling */
    protected static final int STATE_FLING = 1;
    /** state while the position snaps back into its limits */
    protected static final int STATE_SNAPPING = 2;

    protected float m_position;
    protected float m_velocity;
    protected float m_startPosition;
    protected long m_startTime;
    protected long m_lastTime;
    /**
     * A new object starts in the fling state; update moves it to snapping, and only setState moves
     * it back.
     */
    protected int m_state = STATE_FLING;

    /**
     * The configured limits; unbounded until set.
     */
    private float m_maxPosition = Float.MAX_VALUE;
    private float m_minPosition = -Float.MAX_VALUE;
    /**
     * The limits isWithinLimits checks. They start unbounded and take the configured ones only on
     * resetMaxMinPosition, so setMaxPosition or setMinPosition alone does not change them.
     */
    private float m_currentMaxPosition = Float.MAX_VALUE;
    private float m_currentMinPosition = -Float.MAX_VALUE;

    /**
     * Starts a new motion at the given position, velocity (pixels per second) and time (ms).
     */
    public void setState(float position, float velocity, long now) {
        m_position = position;
        m_startPosition = position;
        m_velocity = velocity;
        m_startTime = now;
        m_lastTime = now;
        m_state = STATE_FLING;
        // Runs after every field is set, so a subclass sees the new motion.
        onStart();
    }

    protected void onStart() {
    }

    /**
     * Moves the position to the given time.
     * 
     * @return true as long as the motion goes on
     */
    public boolean update(long now) {
        // Taken before m_lastTime moves on, so it is the time since the last update, or since
        // setState for the first one.
        long dt = now - m_lastTime;
        // Once snapping, the state stays so even after the position returns within the limits.
        if (m_state != STATE_SNAPPING && !isWithinLimits()) {
            m_state = STATE_SNAPPING;
        }
        boolean running = onUpdate(now, dt);
        // Set after onUpdate, so onUpdate can still read the previous time.
        m_lastTime = now;
        return running;
    }

    /**
     * @return true as long as the motion goes on
     */
    protected abstract boolean onUpdate(long currentTime, long dt);

    public float getPosition() {
        return m_position;
    }

    /**
     * Moves the position by the given offset, e.g. when the content moved under the view.
     */
    public void offsetPosition(int offset) {
        // Moves only the position; the start position, velocity and limits stay.
        m_position += offset;
    }

    public float getVelocity() {
        return m_velocity;
    }

    public boolean isSnapping() {
        return m_state == STATE_SNAPPING;
    }

    public boolean isWithinLimits() {
        return m_position <= m_currentMaxPosition && m_position >= m_currentMinPosition;
    }

    /**
     * @return the signed distance from the position to the limit it has passed, 0 within the
     *         limits
     */
    public float getDistanceToLimit() {
        if (m_position > m_currentMaxPosition) {
            // Negative above the upper limit and positive below the lower one, so adding it to the
            // position lands on the limit; position 120 with limit 100 gives -20.
            return m_currentMaxPosition - m_position;
        }
        if (m_position < m_currentMinPosition) {
            return m_currentMinPosition - m_position;
        }
        return 0;
    }

    /**
     * @return the signed distance back to limit if the position lies above it, else 0
     */
    public float getDistanceToMaxPosition(float limit) {
        return m_position > limit ? limit - m_position : 0;
    }

    /**
     * @return the signed distance back to limit if the position lies below it, else 0
     */
    public float getDistanceToMinPosition(float limit) {
        return m_position < limit ? limit - m_position : 0;
    }

    public float getMaxPosition() {
        return m_maxPosition;
    }

    public void setMaxPosition(float maxPosition) {
        m_maxPosition = maxPosition;
    }

    public float getMinPosition() {
        return m_minPosition;
    }

    public void setMinPosition(float minPosition) {
        m_minPosition = minPosition;
    }

    public float getCurrentMaxPosition() {
        return m_currentMaxPosition;
    }

    /**
     * Sets a temporary upper limit, valid until {@link #resetMaxMinPosition()}.
     */
    public void setCurrentMaxPosition(float position) {
        m_currentMaxPosition = position;
    }

    public float getCurrentMinPosition() {
        return m_currentMinPosition;
    }

    /**
     * Sets a temporary lower limit, valid until {@link #resetMaxMinPosition()}.
     */
    public void setCurrentMinPosition(float position) {
        m_currentMinPosition = position;
    }

    /**
     * Sets the current limits back to the configured ones.
     */
    public void resetMaxMinPosition() {
        m_currentMaxPosition = m_maxPosition;
        m_currentMinPosition = m_minPosition;
    }
}
