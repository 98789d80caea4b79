package de.brilaro.android.core.info;

/**
 * Base for info classes that measure how long a step takes; it keeps a single start time, so
 * measurements must not overlap.
 */
public abstract class InfoTimed extends Info {
    /** start time in milliseconds */
    private long mStartTime;

    public InfoTimed(int depth) {
        super(depth);
    }

    /** start time measurement */
    protected final void timerStart() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * stop time measurement
     * 
     * @return duration in milliseconds
     */
    protected final long timerStop() {
        // Uses wall-clock time, so a clock change between start and stop can skew or negate the
        // result.
        return System.currentTimeMillis() - mStartTime;
    }
}
