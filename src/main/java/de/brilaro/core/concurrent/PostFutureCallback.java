package de.brilaro.core.concurrent;

import java.util.concurrent.CancellationException;

import org.slf4j.LoggerFactory;

/**
 * A FutureCallback implementation which posts the callbacks to the Handlers {@link IHandler#post(Runnable)}.
 */
public abstract class PostFutureCallback<Value> implements FutureCallback<Value>
{
	private IHandler	mHandler;

	/**
	 * Uses the default Handler obtained from {@link HandlerFactory#getInstance()} and the
	 * {@link HandlerFactory#getDefaultHandler()} as default
	 */
	public PostFutureCallback()
	{
		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	public PostFutureCallback(IHandler handler)
	{
		mHandler = handler;
	}

	@Override
	public final void onSuccess(final Value result)
	{
		mHandler.post(new Runnable() {

			@Override
			public void run()
			{
				try
				{
					// onPostExecute runs first; an exception from any of these three is routed to
					// onFailure, which posts onFailed and a second onFinished.
					onPostExecute(result);
					onCompleted(result);
					onFinished();
				}
				catch (Exception ex)
				{
					LoggerFactory.getLogger(getClass()).warn("success call failed", ex);;
					onFailure(ex);
				}

			}
		});

	}

	/**
	 * Always called in the handlers thread. The result is a raw copy of the Future.callables result, so in best
	 * case is never modified
	 * because other callbacks may see a different value from other threads.
	 */
	protected void onCompleted(Value result)
	{
		// nop
	}

	@Override
	public final void onFailure(final Throwable e)
	{

		// Only an exact CancellationException counts as cancellation; subclasses go to onFailed.
		if (e != null && e.getClass() == CancellationException.class)
		{
			mHandler.post(new Runnable() {

				@Override
				public void run()
				{
					// A cancelled future has no value, so null is passed.
					onCancelled(null);
					onFinished();
				}
			});
		}
		else
		{
			mHandler.post(new Runnable() {

				@Override
				public void run()
				{
					onFailed(e);
					onFinished();
				}
			});
		}
	}

	/**
	 * Finished means that one of onCompleted, onFailed or onCancelled has been called as well.
	 */
	public void onFinished()
	{
		// nop
	}

	/**
	 * Called on the handler thread if the future was cancelled. The passed value is always null.
	 */
	protected void onCancelled(Value result)
	{
		// nop
	}

	/**
	 * Called if the callable or a method invoked on the handler thread throws something.
	 */
	protected void onFailed(Throwable e)
	{
		// nop
	}

	/**
	 * Called exactly if {@link Callable#call()} returns normally with no exception. The result is <b>not</b>
	 * always a raw copy of the Future.callables result, so even if in best case is never modified, other
	 * callbacks may see a different value from other threads.
	 * 
	 * @throws Exception
	 *             is posted to {@link #onFailed(Throwable)}
	 */
	@Deprecated
	protected void onPostExecute(Value result) throws Exception
	{
		// nop
	}

}
