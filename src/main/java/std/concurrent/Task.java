package std.concurrent;

import java.util.concurrent.Callable;

import std.Err;
import std.Result;

/**
 * The result of a job that runs on an executor. await blocks until it is there; interrupt asks the
 * job to stop and completes the task with an Interrupted AsyncErr.
 */
public class Task<V> {
	/**
	 * Set once; the first result wins and later ones are dropped.
	 */
	private Result<V, Err<?>> mResult;
	/**
	 * The thread running the job, so interrupt can reach it; null before and after the run.
	 */
	private Thread mThread;
	private boolean mInterrupted;

	protected Task() {
	}

	public static <V> Task<V> create(final Executor executor, final Callable<? extends Result<V, ? extends Err<?>>> callable) {
		final Task<V> task = new Task<>();
		executor.submit(() -> task.run(callable));
		return task;
	}

	/**
	 * Like create, but the task is interrupted when the scope ends; a job whose scope has already
	 * ended is discarded.
	 */
	public static <V> Task<V> createIn(final Scope scope, final Exec.WhenOutOfScope whenOutOfScope, final Executor executor,
			final Callable<? extends Result<V, ? extends Err<?>>> callable) {
		final Task<V> task = new Task<>();
		if (!scope.attach(task)) {
			// Completes at once with Interrupted; the job is never submitted.
			task.interrupt();
			return task;
		}
		executor.submit(() -> task.run(callable));
		return task;
	}

	@SuppressWarnings("unchecked")
	private void run(final Callable<? extends Result<V, ? extends Err<?>>> callable) {
		synchronized (this) {
			// A task interrupted before it started never calls the job.
			if (mResult != null) {
				return;
			}
			mThread = Thread.currentThread();
		}
		Result<V, Err<?>> rv;
		try {
			rv = (Result<V, Err<?>>) callable.call();
		} catch (Exception e) {
			rv = Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
		} finally {
			synchronized (this) {
				// Cleared before complete so a late interrupt does not hit the pooled thread's
				// next job.
				mThread = null;
			}
			// a stale interrupt must not leak into the next job of a pooled thread
			if (mInterrupted) {
				Thread.interrupted();
			}
		}
		complete(rv);
	}

	private synchronized boolean complete(final Result<V, Err<?>> result) {
		if (mResult != null) {
			return false;
		}
		// A null result from the job counts as Failed.
		mResult = result == null ? Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed)) : result;
		notifyAll();
		return true;
	}

	public synchronized void interrupt() {
		mInterrupted = true;
		if (mThread != null) {
			mThread.interrupt();
		}
		// If the job is still running, its own result is dropped later, since this one came first.
		complete(Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted)));
	}

	public synchronized Result<V, Err<?>> await() {
		while (mResult == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Only the wait ends; the task keeps running and may still complete. The interrupt
				// flag is restored for the caller.
				Thread.currentThread().interrupt();
				return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted, e));
			}
		}
		return mResult;
	}

	/**
	 * A task that no executor runs: its result is set from outside.
	 */
	public static class SettableTask<V> extends Task<V> {
		public static <V> SettableTask<V> create() {
			return new SettableTask<>();
		}
	}
}
