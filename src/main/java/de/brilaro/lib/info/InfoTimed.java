package de.brilaro.lib.info;

/**
 * Adds a simple wall-clock stopwatch for subclasses; one start time is shared, so nested timing is
 * not supported.
 */
public abstract class InfoTimed extends Info
{
    private long mStartTime;

    public InfoTimed(int type)
    {
        super(type);
    }


    protected final void timerStart()
    {
        mStartTime=System.currentTimeMillis();
    }

    /**
     *
     * @return time in ms between a start and a stop call
     */
    protected final long timerStop()
    {
        // Uses wall-clock time, so a clock change between calls skews the result; without
        // timerStart it measures from 0.
        return System.currentTimeMillis()-mStartTime;
    }
}
