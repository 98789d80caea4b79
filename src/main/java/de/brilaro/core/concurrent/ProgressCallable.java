package de.brilaro.core.concurrent;

import de.brilaro.core.lang.ProgressCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

/**
 * A simplified Progressable which exposes the ListenableFutures isCanceled and publishProgress, and adds a
 * convenient onCanceled() event.
 */
public abstract class ProgressCallable<Progress, Result> implements Callable<Result>, ProgressCallback<Progress>
{
	private ListenableFutureTask<Progress, Result> mFuture;

	void init(ListenableFutureTask<Progress, Result> future)
	{
		mFuture = future;
		mFuture.addCallback(new FutureCallback<Result>() {

			@Override
			public void onSuccess(final Result result)
			{

			}

			@Override
			public void onFailure(Throwable e)
			{
				// Exact class match; other failures, including subclasses, do not trigger
				// onCancelled.
				if (e.getClass() == CancellationException.class)
				{
					onCancelled();
				}
			}
		});
	}

	public boolean isCancelled()
	{
		return mFuture.isCancelled();
	}

	public void publishProgress(Progress value)
	{
		mFuture.progressPublish(value);
	}

	/**
	 * Will cause the captured ListenableFuture to be canceled.
	 */
	@Override
	public void interrupt()
	{
		// Passes true, so a running call may be interrupted.
		mFuture.cancel(true);
	}

	@Override
	public boolean isInterrupted() 
	{
		return isCancelled();
	}

	/**
	 * Will cause the captured upstream FutureProgressReceivers onProgressUpdate to be called.
	 */
	@Override
	public void notifyProgress(Progress p)
	{
		publishProgress(p);
	}

	/**
	 * Called when the captured future fails with a {@link CancellationException}.
	 */
	protected void onCancelled()
	{
		// nop
	}

	@Override
	public abstract Result call() throws Exception;
}
