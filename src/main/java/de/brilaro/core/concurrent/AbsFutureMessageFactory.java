package de.brilaro.core.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Implementers may notify Listenable(Progress)Futures which are attached to the factory, e.g. by using a ProgressDialog<br/>
 *  . All callbacks, including onNotifyJobStart, are posted to the handler of this factory.<br/>
 *  <p/>
 *  The actual presentation depends entirely on the implementer.
 */
@Deprecated
public abstract class AbsFutureMessageFactory<A> implements IFutureMessageFactory<A> {

	private IHandler mHandler;

	public AbsFutureMessageFactory() {
		mHandler = HandlerFactory.getInstance().getDefaultHandler();
	}

	public AbsFutureMessageFactory(IHandler handler) {
		mHandler = handler;
	}

	public IHandler getHandler() {
		return mHandler;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <E> ITaskControl<E> futureAttached(final Future<E> future, final A options) {
		if (future instanceof ListenableFutureTask) {
			ListenableFutureTask<Object, E> task = (ListenableFutureTask<Object, E>) future;
			final MyTaskControl<E> taskControl = new MyTaskControl<E>(task);
			if (task.hasProgress()) {
				final ListenableProgressFuture<Object, E> cast = (ListenableProgressFuture<Object, E>) future;
				getHandler().post(new Runnable() {

					@Override
					public void run() {
						onNotifyJobStart(options, cast);
					}
				});
				// Callbacks run on the factory handler, so the task callback and onNotify hooks
				// see results on that thread in the order registered here.
				cast.addCallback(new PostFutureProgressCallback<Object , Object>(getHandler()) {
					@Override
					protected void onCancelled(Object canceledResult) {
						if(taskControl.mCallback != null)
							taskControl.mCallback.onCanceled();
						onNotifyJobCanceled(options, cast, canceledResult);
					}

					@Override
					protected void onFailed(Throwable t) {
						// Only an exact ExecutionException is unwrapped, so the hooks receive the
						// task's own failure; subclasses of it are passed on unchanged.
						if (t != null && t.getClass() == ExecutionException.class) {
							t = t.getCause();
						}
						if(taskControl.mCallback != null)
							taskControl.mCallback.onFailure(t);
						onNotifyJobFailed(options, cast, t);
					}

					@Override
					protected void onPreExecute() {
					}

					@Override
					protected void onPostExecute(Object result) {
						// An exception thrown by the success callback or hook is routed to
						// onFailed, so listeners can see both success and failure for one job.
						try {
							if(taskControl.mCallback != null)
								taskControl.mCallback.onSuccess((E) result);
							onNotifyJobSuccess(options, cast, result);
						} catch (Throwable t) {
							onFailed(t);
						}
					}
					
					@Override
					protected void onProgressUpdated(Object value) {
						onNotifyJobProgress(options, cast, value);
					}
					
				});
			} else {
				final ListenableFuture<E> cast = (ListenableFuture<E>) future;
				getHandler().post(new Runnable() {

					@Override
					public void run() {
						onNotifyJobStart(options, cast);
					}
				});
				cast.addCallback(new PostFutureCallback<E>(getHandler()) {

					@Override
					protected void onCancelled(E canceledResult) {
						if(taskControl.mCallback != null)
							taskControl.mCallback.onCanceled();
						onNotifyJobCanceled(options, cast, canceledResult);
					}

					@Override
					protected void onFailed(Throwable t) {
						if (t != null && t.getClass() == ExecutionException.class) {
							t = t.getCause();
						}
						if(taskControl.mCallback != null)
							taskControl.mCallback.onFailure(t);
						onNotifyJobFailed(options, cast, t);
					}

					@Override
					protected void onPostExecute(E result) throws Exception {
						try {
							if(taskControl.mCallback != null)
								taskControl.mCallback.onSuccess(result);
							onNotifyJobSuccess(options, cast, result);
						} catch (Throwable t) {
							onFailed(t);
						}
					}
				});
			}
			return taskControl;
		} else {
			getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					onNotifyJobStart(options, future);
				}
			});
			return null;
		}
	}

	@Override
	public <E> ITaskControl<E> futureAttached(final Future<E> future) {
		return futureAttached(future, null);
	}

	/**
	 * The job was started successfully
	 */
	protected void onNotifyJobStart(A options, ListenableFuture<?> future) {
	}

	/**
	 * The job was started successfully
	 */
	protected void onNotifyJobStart(A options, ListenableProgressFuture<?, ?> future) {
	}

	/**
	 * A future which doesn't implement the ListenableFuture or ListenableProgressFuture interface can't be wrapped, inform
	 * that this has happened 
	 */
	protected void onNotifyJobStart(A options, Future<?> future) {
		//intentionally nothing
	}

	/**
	 * On progress updated
	 */
	protected void onNotifyJobProgress(A options, ListenableProgressFuture<?, ?> future, Object obj) {
	}

	/**
	 * The job is canceled.
	 * 
	 * @param options
	 * @param future
	 * @param canceledResult
	 * 			The currently processed result even if the task was canceled while processing.
	 */
	protected void onNotifyJobCanceled(A options, ListenableFuture<?> future, Object canceledResult) {
	}

	/**
	 * The job failed with the given error
	 * @param options
	 * @param future
	 * @param t
	 */
	protected void onNotifyJobFailed(A options, ListenableFuture<?> future, Throwable t) {

	}

	/**
	 * The job finished on success.
	 * @param options
	 * @param future
	 * @param result
	 */
	protected void onNotifyJobSuccess(A options, ListenableFuture<?> future, Object result) {

	}

	/**
	 * mCallback is set by the caller after futureAttached returns, so callbacks fired before that
	 * are not forwarded to it.
	 */
	private static class MyTaskControl<E> implements ITaskControl<E> {

		private TaskCallback<E> mCallback;

		private ListenableFutureTask<Object, E> mFuture;

		public MyTaskControl(ListenableFutureTask<Object, E> future) {
			mFuture = future;
		}

		@Override
		public void setTaskCallback(TaskCallback<E> callback) {
			mCallback = callback;
		}

		@Override
		public void cancel(boolean mayInterruptIfRunning) {
			mFuture.cancel(mayInterruptIfRunning);
		}
	}

}
