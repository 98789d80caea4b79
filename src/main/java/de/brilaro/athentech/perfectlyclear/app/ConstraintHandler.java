/*
 * Runs runnables on the main thread's Looper and, when postIfValid is set, holds each one back
 * until the handler is marked valid. Each posted runnable is wrapped so validity is checked when
 * it runs, not when it is posted; if invalid, it goes into a bounded buffer that setValid(true)
 * re-posts in order. The flag and the buffer are only changed on the main thread, which setValid
 * enforces, so they carry no locking. After destroy, post and postDelayed return false.
 */
package de.brilaro.athentech.perfectlyclear.app;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.core.log.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class ConstraintHandler {
    public static class ConstraintSettings {
        /**
         * When false, post and postDelayed hand the runnable straight to the main handler, with no
         * validity check and no buffering.
         */
        public boolean postIfValid = true;
        /**
         * if enabled, the handler caches all posted runnables, if this handler
         * is in invalid state. If set to false, posts when handler is in
         * invalid state are simply ignored instead of caching them.
         */
        public boolean enqueueInvalidPosts = true;
        /**
         * limits the count of runnables, which can be cached for postIfValid in
         * invalid state
         */
        public int postBufferLimit = 1000;
    }

    private Handler mHandler;
    private boolean mValid;
    private ConstraintSettings mSettings;
    /**
     * Runnables that met an invalid state, oldest first; kept at or below postBufferLimit by
     * dropping from the head.
     */
    private LinkedList<Runnable> mPostRunnables = new LinkedList<Runnable>();
    private boolean mDestroyed = false;

    public ConstraintHandler(ConstraintSettings settings) {
        mHandler = new Handler(Looper.getMainLooper());
        mSettings = settings;
    }

    public boolean post(final Runnable runnable) {
        if (mDestroyed) {
            return false;
        }
        if (mSettings.postIfValid) {
            // The wrapper checks validity on the main thread when it runs, so a runnable posted
            // while valid is still buffered if the handler turned invalid before it ran.
            return mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isValid()) {
                        runnable.run();
                    } else {
                        appendForValid(runnable);
                    }
                }
            });
        } else {
            return mHandler.post(runnable);
        }
    }

    public boolean postDelayed(final Runnable runnable, long delayMillis) {
        if (mDestroyed) {
            return false;
        }
        if (mSettings.postIfValid) {
            return mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isValid()) {
                        runnable.run();
                    } else {
                        appendForValid(runnable);
                    }
                }
            }, delayMillis);
        } else {
            return mHandler.postDelayed(runnable, delayMillis);
        }
    }

    private void appendForValid(Runnable runnable) {
        if (!mSettings.enqueueInvalidPosts) {
            return;
        }
        mPostRunnables.add(runnable);
        // Trims oldest first: with the default limit of 1000, adding the 1001st entry drops the
        // earliest one.
        while (mPostRunnables.size() > mSettings.postBufferLimit) {
            Log.w(getClass(),
                    "cannot keep posted runnable, exceeding postBuffer limit, will remove...");
            mPostRunnables.removeFirst();
        }
    }

    public boolean isValid() {
        return mValid;
    }

    public void setValid(boolean valid) {
        // NOT SYNCHRONIZED
        if (Thread.currentThread() != mHandler.getLooper().getThread()) {
            throw new RuntimeException("only modify from the same thread the handler has (UI Thread)");
        }

        mValid = valid;

        if (mValid && mPostRunnables.size() > 0) {
            // Snapshot then clear: each re-posted runnable is wrapped again and checks validity
            // anew, so one that later meets an invalid state re-enters an empty buffer.
            ArrayList<Runnable> list = new ArrayList<Runnable>(mPostRunnables);
            mPostRunnables.clear();
            for (Runnable runnable : list) {
                post(runnable);
            }

        }
    }

    public void destroy() {
        mDestroyed = true;
        // Setting false re-posts nothing; the later clear drops anything still buffered.
        setValid(false);
        mPostRunnables.clear();
    }
}
