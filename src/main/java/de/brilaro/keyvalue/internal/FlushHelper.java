/*
 * Decides when an owner-supplied flush job runs after data changes, according to a flush mode that
 * starts as FLUSH_NEVER. In FLUSH_IMMEDIATE, dataChanged runs the job at once. In FLUSH_DELAYED it
 * starts a timer that fires once, so changes within the interval are written together. In
 * FLUSH_NEVER it only records the change. destroy runs the job one last time if a change is still
 * recorded, then cancels any pending timer.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class FlushHelper implements Destroyable
{
    private static final boolean DEBUG = true;

    private boolean mDestroyed;
    private Callable<Void> mFlushJob;
    private KeyspacePropertiesBuilder.FlushMode mFlushMode = KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER;
    /**
     * Delay in milliseconds before a delayed flush, which is 15 seconds.
     */
    private long mDelayedInterval = 15000;
    private Timer mTimer;
    /**
     * Set by every change and cleared once a flush has started or finished, so destroy knows
     * whether a final flush is needed.
     */
    private boolean mDirty;
    private String mName;

    public FlushHelper(String name, Callable<Void> flushJob)
    {
        mName = name;
        mFlushJob = flushJob;
    }

    private void logD(String s)
    {
        if (DEBUG)
        {
            System.out.println(getClass().getName() + ": " + s);
        }
    }

    public void dataChanged() throws Exception
    {
        mDirty = true;
        switch (mFlushMode)
        {
            case FLUSH_DELAYED:
                synchronized (this)
                {
                    // Only a change arriving with no timer pending schedules one; changes at 0, 3
                    // and 10 seconds all go out in a single flush at 15 seconds.
                    if (mTimer == null)
                    {
                        mTimer = new Timer("flush_delayed_" + mName);
                        mTimer.scheduleAtFixedRate(new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {

                                    synchronized (FlushHelper.this)
                                    {
                                        /*
                                        The timer fires only once, the next data change schedules a new one.
                                         */
                                        mTimer.cancel();
                                        mTimer.purge();
                                        mTimer = null;
                                        // Cleared before the flush job reads the data, so a change made
                                        // during the flush marks the helper dirty again.
                                        mDirty = false;

                                        logD("flush thread " + mName + " will be destroyed...");
                                    }
                                    logD("flush delayed " + mName);
                                    // Runs outside the helper lock, so new changes can still be
                                    // recorded while the job writes.
                                    mFlushJob.call();
                                } catch (Exception e)
                                {
                                    // A failed flush keeps the change recorded, but nothing
                                    // retries until the next dataChanged or destroy.
                                    mDirty = true;
                                    e.printStackTrace();
                                }
                            }
                        }, mDelayedInterval, mDelayedInterval);
                    }
                }
                break;
            case FLUSH_IMMEDIATE:
                logD("flush immediate " + mName);
                // Runs on the caller's thread and lets exceptions reach it; mDirty stays set when
                // the job fails.
                mFlushJob.call();
                mDirty = false;
                break;
            // The change stays recorded, so unless the mode changes, destroy is the only place the
            // job runs.
            case FLUSH_NEVER:
                // do nothing
                break;
            default:
                throw new IllegalArgumentException("unkown flush mode: " + mFlushMode);
        }
    }

    public void setFlushMode(KeyspacePropertiesBuilder.FlushMode flushMode)
    {
        mFlushMode = flushMode;
    }


    @Override
    public synchronized void destroy() throws Exception
    {
        if (mDestroyed)
        {
            // already
            return;
        }
        // If the job throws, mDestroyed stays false and the timer stays scheduled, so destroy can
        // be called again.
        if (mDirty)
        {
            // commit all
            mFlushJob.call();
        }
        mDestroyed = true;
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        mFlushJob = null;
    }

    @Override
    public boolean isDestroyed()
    {
        return mDestroyed;
    }


    @Override
    public void finalize() throws Throwable
    {
        destroy();
        super.finalize();
    }
}
