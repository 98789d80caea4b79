package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableFuture;

/**
 * Runs a {@link Callable} once and completes with its result or failure. A {@link ProgressCallable}
 * or {@link FutureCallable} is bound to its task on creation, so it can publish progress or ask for
 * cancellation.
 */
public class ListenableFutureTask<Progress, V> extends AbstractFuture<V>
		implements RunnableFuture<V>, ListenableProgressFuture<Progress, V> {

	private final Callable<V> mCallable;
	private final boolean mHasProgress;
	private final CopyOnWriteArrayList<FutureProgressCallback<? super Progress, ? super V>> mProgressCallbacks = new CopyOnWriteArrayList<FutureProgressCallback<? super Progress, ? super V>>();
	private Thread mRunner;

	@SuppressWarnings("unchecked")
	public ListenableFutureTask(Callable<V> callable) {
		mCallable = callable;
		// FutureProgressEvent also counts as progress, though only ProgressCallable and
		// FutureCallable are bound below.
		mHasProgress = callable instanceof ProgressCallable || callable instanceof FutureProgressEvent;
		// The callable is bound in the constructor, so it can publish or check cancellation from
		// its first line.
		if (callable instanceof ProgressCallable) {
			((ProgressCallable<Progress, V>) callable).init(this);
		} else if (callable instanceof FutureCallable) {
			((FutureCallable<V>) callable).init(this);
		}
	}

	/**
	 * True if the job publishes progress.
	 */
	public boolean hasProgress() {
		return mHasProgress;
	}

	@Override
	public void run() {
		synchronized (this) {
			// The callable runs at most once. A second run, even from another thread, and a run
			// after cancel both return without calling it.
			if (isDone() || mRunner != null) {
				return;
			}
			// The thread is remembered so that cancel(true) interrupts exactly this thread.
			mRunner = Thread.currentThread();
		}
		try {
			set(mCallable.call());
		} catch (Throwable t) {
			// Throwable is caught, Errors included, so every run ends the future and wakes the
			// waiters.
			setException(t);
		} finally {
			synchronized (this) {
				// This is cleared under the lock so a late cancel(true) cannot interrupt the
				// thread after it has moved on to other work.
				mRunner = null;
			}
		}
	}

	@Override
	protected synchronized void interruptTask() {
		if (mRunner != null) {
			mRunner.interrupt();
		}
	}

	/**
	 * Hands the value to the progress callbacks, on the calling thread.
	 */
	public void progressPublish(Progress value) {
		// CopyOnWriteArrayList lets callbacks be added during a publish. A callback that throws
		// stops the rest, and the exception reaches the publisher.
		for (FutureProgressCallback<? super Progress, ? super V> callback : mProgressCallbacks) {
			callback.onProgressUpdate(value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addCallback(FutureProgressCallback<? super Progress, ? super V> callback) {
		// The callback is bound before it is added, so it has its task before any progress or
		// outcome reaches it.
		if (callback instanceof PostFutureProgressCallback) {
			((PostFutureProgressCallback<Progress, V>) callback).init(this);
		}
		mProgressCallbacks.add(callback);
		// The callback is also registered for the outcome; if the task is already done, it is
		// called at once.
		super.addCallback(callback);
	}
}
