/*
 * Passes the start, result and failure reports of a task, which may come from any thread, to the
 * abstract onStarted, onResultReceived and onFailed methods on the main thread's looper. Each
 * report goes through post, which checks the volatile destroyed flag both when posting and again
 * when the runnable runs.
 */
package de.brilaro.lib.view;

import android.os.Handler;
import android.os.Looper;

/**
 * An {@link AsyncTaskCallback} that hands each report on to the main thread. After
 * {@link #destroy()} no further report is delivered.
 */
public abstract class AsyncTaskPostCallback<T> implements AsyncTaskCallback<T> {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mDestroyed;

    public abstract void onStarted();

    public abstract void onResultReceived(T result);

    public abstract void onFailed(Throwable t);

    public void destroy() {
        // The flag is set before the pending messages are removed, so a report that arrives at the
        // same time is dropped either in post or when it runs.
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public final void onStart() {
        post(new Runnable() {
            @Override
            public void run() {
                onStarted();
            }
        });
    }

    /**
     * Progress is not handed on.
     */
    @Override
    public final void onProgress(float progress) {
    }

    @Override
    public final void onResult(final T result) {
        post(new Runnable() {
            @Override
            public void run() {
                onResultReceived(result);
            }
        });
    }

    @Override
    public final void onFail(final Throwable t) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailed(t);
            }
        });
    }

    private void post(final Runnable r) {
        if (mDestroyed) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked again here, because a report may be queued after destroy has cleared the
                // handler.
                if (!mDestroyed) {
                    r.run();
                }
            }
        });
    }
}
