/*
 * Relays a task's lifecycle events to abstract hooks by posting each one as a runnable to an
 * IHandler, so the hooks run in that handler's context and not on the thread reporting the event.
 * init stores the task and posts onPreExecute. A success becomes onPostExecute, or onCancelled
 * when the stored task reports cancellation. A failure becomes onCancelled(null) when its class is
 * exactly CancellationException and onFailed otherwise. Progress values go to onProgressUpdated.
 */
package de.brilaro.core.concurrent;


import java.util.concurrent.CancellationException;

/**
 * A FutureCallback implementation which posts all callbacks to the given {@link IHandler}, by default the
 * default handler of the {@link HandlerFactory}.
 */
public abstract class PostFutureProgressCallback<Progress, Value> implements FutureProgressCallback<Progress, Value>
{
	private ListenableFutureTask<Progress, Value>	mTask;

	private IHandler								mHandler;

	public PostFutureProgressCallback(IHandler handler)
	{
		mHandler = handler;
	}

	public PostFutureProgressCallback()
	{
		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	void init(ListenableFutureTask<Progress, Value> task)
	{
		mTask = task;
		mHandler.post(new Runnable() {

			@Override
			public void run()
			{
				onPreExecute();
			}
		});
	}

	@Override
	public void onSuccess(final Value result)
	{
		// A value computed by a cancelled task still goes out, but to onCancelled; before init,
		// mTask is null and success always goes to onPostExecute.
		if (mTask != null && mTask.isCancelled())
		{
			mHandler.post(new Runnable() {

				@Override
				public void run()
				{
					onCancelled(result);
				}
			});
		}
		else
		{
			mHandler.post(new Runnable() {

				@Override
				public void run()
				{
					onPostExecute(result);
				}
			});
		}

	}

	@Override
	public void onFailure(final Throwable e)
	{

		e.printStackTrace();

		// An exact class match, so subclasses of CancellationException reach onFailed.
		if (e != null && e.getClass() == CancellationException.class)
		{
			mHandler.post(new Runnable() {

				@Override
				public void run()
				{
					onCancelled(null);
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
				}
			});
		}
	}

	@Override
	public void onProgressUpdate(final Progress values)
	{
		mHandler.post(new Runnable() {

			@Override
			public void run()
			{
				onProgressUpdated(values);
			}
		});

	}

	protected abstract void onCancelled(Value result);

	protected abstract void onPostExecute(Value result);

	protected abstract void onPreExecute();

	protected abstract void onProgressUpdated(Progress values);

	protected abstract void onFailed(Throwable e);
}
