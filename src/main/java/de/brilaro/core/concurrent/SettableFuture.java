package de.brilaro.core.concurrent;

import java.util.ArrayList;

/**
 * A future whose result or failure can be set from outside via {@link #set(Object)} and
 * {@link #setException(Throwable)}. Instances are obtained by {@link #create()}. Registered
 * {@link FutureCancelledCallback}s are notified when the future is cancelled.
 */
public final class SettableFuture<V> extends AbstractFuture<V>
{
	public static interface FutureCancelledCallback
	{
		void onFutureCancelled(boolean mayInterruptIfRunning);
	}

	public static <V> SettableFuture<V> create()
	{
		return new SettableFuture<V>();
	}

	private ArrayList<FutureCancelledCallback>	mCallbacks;

	private boolean								mInterrupt;

	private SettableFuture()
	{
		// private
	}

	/** {@inheritDoc} */
	@Override
	public boolean set(V value)
	{
		return super.set(value);
	}

	/** {@inheritDoc} */
	@Override
	public boolean setException(Throwable throwable)
	{
		return super.setException(throwable);
	}

	/** {@inheritDoc} */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning)
	{
		// Remembered so callbacks added after cancellation receive the same flag.
		mInterrupt = mayInterruptIfRunning;
		// Callbacks run before the state changes, so they do not see isCancelled as true yet; they
		// run even if the future is already done.
		if (mCallbacks != null)
		{
			synchronized (this)
			{
				int callbackSize = mCallbacks.size();
				for (int i = 0; i < callbackSize; i++)
				{
					FutureCancelledCallback callback = mCallbacks.get(i);
					callback.onFutureCancelled(mayInterruptIfRunning);
				}
			}
		}

		return super.cancel(mayInterruptIfRunning);
	}

	public synchronized void addFutureCancelledCallback(FutureCancelledCallback callback)
	{
		if (mCallbacks == null)
		{
			mCallbacks = new ArrayList<FutureCancelledCallback>();
		}
		mCallbacks.add(callback);

		// Protects against race conditions
		if (isCancelled())
		{
			callback.onFutureCancelled(mInterrupt);
		}
	}

	public synchronized void removeFutureCancelledCallback(FutureCancelledCallback callback)
	{
		if (mCallbacks == null)
		{
			return;
		}
		mCallbacks.remove(callback);
	}
}
