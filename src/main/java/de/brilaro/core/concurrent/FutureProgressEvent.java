package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * The corresponding ListenableProgressFuture is run by the thread which publishes the result, fails or cancels.
 */
public class FutureProgressEvent<Progress, V> implements Callable<V> {
	private ListenableFutureTask<Progress, V> mFuture;
	private boolean mRun;
	private V mResult;
	private Exception mException;
	private boolean mCancel;
	
	public FutureProgressEvent() {
		mFuture = new ListenableFutureTask<Progress,V>(this);
	}

	/**
	 * Returns the future which completes with the published result.
	 */
	public ListenableProgressFuture<Progress,V> getFuture() {
		return mFuture;
	}

	/**
	 * Completes the future with the given result
	 * @param result
	 */
	public void publishResult(V result) {
		mResult = result;
		mFuture.run();
	}

	/**
	 * Publishes the given progress value on the future.
	 * @param value
	 */
	public void publishProgress(Progress value) {
		// Progress is forwarded directly to the task, on the caller's thread.
		mFuture.progressPublish(value);
	}
	
	@Override
	public synchronized V call() throws Exception {
		if (mRun) {
			throw new RuntimeException("you may not call publishResult multiple times");
		}
		mRun = true;
		if (mException != null) {
			throw mException;
		}
		if (mCancel) {
			throw new CancellationException("future runs although it has been canceled already");
		}
		return mResult;
	}

	/**
	 * Completes the future with the given exception
	 * @param e
	 */
	public void fail(Exception e) {
		if (e == null) {
			throw new RuntimeException("it is not allowed to fail without an exception instance");
		}
		mException = e;
		publishResult(null);
	}
	
	/**
	 * Cancels the future.
	 */
	public void cancel() {
		mCancel = true;
		mFuture.cancel(false);
		
		// Runs the cancelled future so call() throws CancellationException; unlike FutureEvent
		// there are no cancel listeners.
		publishResult(null);
	}
}
