/*
 * Keeps one future's outcome under the object's own lock. complete moves the state out of RUNNING
 * only once, stores the value or throwable, wakes get callers with notifyAll, then runs the taken
 * callback list outside the lock. addCallback queues a callback while running, or calls it at once
 * when done. get blocks until the state leaves RUNNING, and report turns the state into a value or
 * an exception.
 */
package de.brilaro.core.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;

/**
 * The state of a {@link ListenableFuture}: the first of set, setException and cancel decides the
 * outcome, wakes the waiting threads and calls the callbacks.
 */
public abstract class AbstractFuture<V> implements ListenableFuture<V> {

	private static final int RUNNING = 0;
	private static final int SUCCEEDED = 1;
	private static final int FAILED = 2;
	private static final int CANCELLED = 3;

	private int mState = RUNNING;
	private V mValue;
	private Throwable mThrowable;
	/**
	 * Set to null when the future completes; addCallback only adds to it under the lock while the
	 * state is RUNNING.
	 */
	private List<FutureCallback<? super V>> mCallbacks = new ArrayList<FutureCallback<? super V>>();

	protected boolean set(V value) {
		return complete(SUCCEEDED, value, null);
	}

	protected boolean setException(Throwable throwable) {
		return complete(FAILED, null, throwable);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// The stored CancellationException is what callbacks receive through onFailure after a
		// cancel.
		if (!complete(CANCELLED, null, new CancellationException())) {
			return false;
		}
		if (mayInterruptIfRunning) {
			interruptTask();
		}
		return true;
	}

	/**
	 * Called by cancel(true) after the future was cancelled; subclasses interrupt their worker.
	 */
	protected void interruptTask() {
	}

	private boolean complete(int state, V value, Throwable throwable) {
		List<FutureCallback<? super V>> callbacks;
		synchronized (this) {
			if (mState != RUNNING) {
				return false;
			}
			mState = state;
			mValue = value;
			mThrowable = throwable;
			// Taking the list and nulling it under the lock means each callback is dispatched
			// once, either here or by addCallback.
			callbacks = mCallbacks;
			mCallbacks = null;
			notifyAll();
		}
		// Callbacks run after the lock is released, on the completing thread.
		for (FutureCallback<? super V> callback : callbacks) {
			dispatch(callback);
		}
		return true;
	}

	@Override
	public void addCallback(FutureCallback<? super V> callback) {
		synchronized (this) {
			if (mState == RUNNING) {
				mCallbacks.add(callback);
				return;
			}
		}
		dispatch(callback);
	}

	private void dispatch(FutureCallback<? super V> callback) {
		try {
			// Only called once the state has left RUNNING, so anything but SUCCEEDED is FAILED or
			// CANCELLED, both with a throwable.
			if (mState == SUCCEEDED) {
				callback.onSuccess(mValue);
			} else {
				callback.onFailure(mThrowable);
			}
		} catch (RuntimeException e) {
			// one failing callback does not keep the others from being called
			LoggerFactory.getLogger(getClass()).error("future callback failed", e);
		}
	}

	@Override
	public synchronized boolean isCancelled() {
		return mState == CANCELLED;
	}

	@Override
	public synchronized boolean isDone() {
		return mState != RUNNING;
	}

	@Override
	public synchronized V get() throws InterruptedException, ExecutionException {
		while (mState == RUNNING) {
			wait();
		}
		return report();
	}

	@Override
	public synchronized V get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		// With a 2 second timeout the deadline lies 2,000,000,000 ns ahead; each wakeup recomputes
		// what is left, so early wakeups do not lengthen the wait.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (mState == RUNNING) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				throw new TimeoutException();
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return report();
	}

	private V report() throws ExecutionException {
		switch (mState) {
		case SUCCEEDED:
			return mValue;
		case CANCELLED:
			throw new CancellationException();
		default:
			throw new ExecutionException(mThrowable);
		}
	}
}
