package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The corresponding ListenableFuture is run by the thread which publishes the result, fails or cancels.
 */
public class FutureEvent<V> implements Callable<V> {
	/**
	 * The future runs this class as its callable, so publishResult, fail and cancel all complete
	 * it by running it on the caller's thread.
	 */
	private ListenableFutureTask<Void, V> mFuture;
	private boolean mRun;
	private V mResult;
	private Exception mException;
	private boolean mCancel;
	private ConcurrentLinkedQueue<Runnable> mCancelListener;
	
	public FutureEvent() {
		mFuture = new ListenableFutureTask<Void,V>(this);
	}

	/**
	 * Returns the future which completes with the published result.
	 * @see {@link #addCancelListener(Runnable)}
	 * @see {@link #fail(Exception)} an {@link #publishResult(Object)}
	 */
	public ListenableFuture<V> getFuture() {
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
	 * Cancels the future and runs all registered cancel listeners.
	 */
	public void cancel() {
		// mCancel must be set before listeners run so addCancelListener calls made meanwhile run
		// at once instead of queueing.
		mCancel = true;
		mFuture.cancel(false);
		if (mCancelListener != null) {
			Runnable r;
			while ((r = mCancelListener.poll()) != null) {
				r.run();
			}
		}
		
		// Runs the future after cancel; call() then throws CancellationException because mCancel
		// is set.
		publishResult(null);
	}

	private class AttachedFuture implements FutureCallback<V> {
		ListenableFuture<V>	future	= null;
		boolean				forwardCancel;
		boolean				forwardFailure;
		boolean				forwardSuccess;

		AttachedFuture() {
		}

		@Override
		public void onSuccess(V result) {
			if (forwardSuccess) {
				publishResult(result);
			}
		}

		@Override
		public void onFailure(Throwable t) {
			// Only an exact CancellationException counts as cancellation; a non-Exception
			// Throwable would fail the cast below.
			if (t.getClass() == CancellationException.class) {
				if (forwardCancel) {
					cancel();
				}
			} else {
				if (forwardFailure) {
					fail((Exception) t);
				}
			}
		}
	};

	/**
	 * Attaches a listener whose run method is called, if this future gets
	 * canceled. If this future is already canceled, this listener gets
	 * called immediately from the calling thread.
	 * 
	 * @param callback
	 */
	public void addCancelListener(Runnable callback) {
		if (mCancel) {
			callback.run();
		} else {
			if (mCancelListener == null) {
				mCancelListener = new ConcurrentLinkedQueue<Runnable>();
			}
			mCancelListener.add(callback);
		}
	}
}
