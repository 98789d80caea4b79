package de.brilaro.core.concurrent;

/**
 * Contains the progress state, which implies which stage we are going through and what the
 * current progress is. Furthermore some helpers like the {@link #cumulatedProgressIncrease(float)} can be
 * used to bring every stage on {@link #getMax()} and to make a speed approximation. All timings
 * are in milliseconds.
 */
public class FutureProgress {
    public static final int STAGE_UNKOWN = 0;
    public static final int STAGE_DOWNLOADING = 1;
    public static final int STAGE_INDEXING = 2;
    public static final int STAGE_UNPACKING = 3;
    /**
     * Stage numbers skip 4.
     */
    public static final int STAGE_LOADING = 5;
    public static final int STAGE_SAVING = 6;
    public static final int STAGE_DECODING = 7;
    public static final int STAGE_ENCODING = 8;
    public static final int STAGE_COMPLETE = 9;

    private Throwable throwable;
    private int stage = STAGE_UNKOWN;
    private int max = 100;
    private float progress;
    private float mCumulatedProgress;
    private float mCumulatedProgressMaxima = 1f;
    private TimeExtrapolator mTimeExtrapolator = new TimeExtrapolator();

    /** Task is running, but maximum progress is unknown */
    public static final float PROCESS_INDETERMINATE = -1f;

    /** The process failed */
    public static final float PROCESS_FAILED = -2f;

    public FutureProgress() {
    }

    public FutureProgress(float progress, int stage) {
        this.progress = progress;
        this.stage = stage;
    }

    public int getStage() {
        return stage;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public float getProgress() {
        return progress;
    }

    public int getMax() {
        return max;
    }

    /**
     * Adjusts the max value and recalculates the cumulated progress maxima
     * @param max
     */
    public void setMax(int max) {
        if (max <= 0) {
            throw new IllegalArgumentException("max cannot be <=0");
        }
        this.max = max;
        // Rescales the cumulated maximum by the new max; e.g. maxima 1 and max 200 gives 2, and
        // calling twice compounds it.
        mCumulatedProgressMaxima = mCumulatedProgressMaxima * this.max / 100f;
    }

    /**
     * Sets the current progress, scaled by {@link #getMax()}. See {@link #PROCESS_FAILED} or {@link FutureProgress#getStage()}.
     * Returning the value to simplify long lines.
     *
     * @param progress
     */
    public FutureProgress setProgress(float progress) {
        // Input is a percentage of max; e.g. 50 with max 200 stores 100.
        this.progress = progress * this.max / 100f;

        mTimeExtrapolator.publishProgress(this.progress);
        return this;
    }

    /**
     * Returns a guestimation how long the job may take until it is finished. This value is only
     * correct if {@link #setProgress(float)} is called in a stable manner.
     *
     * @return
     *          -1 ... unknown
     *          >=0 
     */
    public long getEstimatedRemainingTime() {
        return mTimeExtrapolator.getEstimation();
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
        // Failure is signalled through progress PROCESS_FAILED, overwriting the last value.
        progress = PROCESS_FAILED;
    }

    /**
     * Sets the absolute maxima of all progress which is increased by
     * {@link #cumulatedProgressIncrease(float)}. This value may not be <=0
     * @param max
     */
    public void cumulatedProgressMaxima(float max) {
        if (max <= 0) {
            throw new IllegalArgumentException("max cannot be <=0");
        }
        mCumulatedProgressMaxima = max;
    }

    /**
     * Adds the given absolute amount of work to the overall progress and sets the progress
     * relative to the cumulated progress maxima.
     * @param value absolute to the sum of stages
     * @return this
     */
    public FutureProgress cumulatedProgressIncrease(float value) {
        mCumulatedProgress += value;
        // Example: maxima 4 and cumulated 2 gives 0.5, then scaled by setProgress to 0.5 with max
        // 100.
        float progressValue = mCumulatedProgress / mCumulatedProgressMaxima;
        setProgress(progressValue);
        return this;
    }

    private static class TimeExtrapolator {
        private float mLastMeasuredProgress;
        private long mLastMeasuredTime;
        private long mProgressInLastIntervalDuration;
        private long mMinIntervalDuration = 10000L;
        private float mProgressInLastInterval = -1;
        private float mProgress;

        TimeExtrapolator() {
            mLastMeasuredTime = 0L;
        }

        public void publishProgress(float progress) {
            long now = System.currentTimeMillis();
            mProgress = progress;
            if (mLastMeasuredTime == 0) {
                //first value
                mLastMeasuredTime = now;
                mLastMeasuredProgress = mProgress;
            } else {
                // A new rate is recorded only after at least 10 seconds, so estimates stay unknown
                // for the first 10 seconds.
                if (now - mLastMeasuredTime >= mMinIntervalDuration) {
                    //enough time has passed
                    mProgressInLastInterval = mProgress - mLastMeasuredProgress;
                    mProgressInLastIntervalDuration = now - mLastMeasuredTime;
                    mLastMeasuredTime = now;
                    mLastMeasuredProgress = mProgress;
                }
            }
        }

        public long getEstimation() {
            if (mProgressInLastInterval == -1) {
                //no interval measured yet, the estimation is unknown
                return -1L;
            }
            // Remaining work assumes progress ends at 1; e.g. 0.2 gained over 10000 ms at 0.4
            // estimates 30000 ms.
            float remainingProgress = 1f - mProgress;
            // If no progress was made in the interval the division yields infinity, and the long
            // cast saturates.
            long remainingDuration = (long)((mProgressInLastIntervalDuration / mProgressInLastInterval) * remainingProgress);
            return remainingDuration;
        }
    }

}
