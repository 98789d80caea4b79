package de.brilaro.core.concurrent;


import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Applies generic solutions to handle callbacks from Futures.
 *
 * @see PostFutureCallback
 * @see ListenableFutureTask
 * @see PostFutureProgressCallback
 */
public interface FutureManager {
	/**
	 * Dismisses the dialog of the last registered callback
	 */
	void dismiss();
	
	/**
	 * Prepares the given future for attachment to this manager.
	 * @param future
	 * @return the builder to configure and attach the future
	 */
	<V> FutureEnvironmentBuilder<V> prepare(Future<V> future);
	
	/**
	 * Receives the callbacks of an attached future.
	 *
	 * @param <Result>
	 */
	static interface FutureManagerCallback<Result> {
		/**
		 * Called when the future completed successfully.
		 *
		 * @param result the result of the future
		 */
		void onSuccess(Result result);
		
		/**
		 * Called when the future failed.
		 *
		 * @param t
		 */
		void onFailure(Throwable t);
		
		/**
		 * If the execution has failed and an {@link FailedFutureInterceptor} has been defined and in fact the
		 * interceptor has intercepted the error, this function is called instead of {@link #onFailure(Throwable)}
		 */
		void onErrorIntercepted(Throwable t);
		
		/**
		 * Called with each progress update of the future.
		 *
		 * @param progress has to be casted to Progress<br/>
		 */
		void onProgress(Object progress);

		/**
		 * Called when the future got cancelled.
		 * @param result the result of the cancelled future
		 */
		void onCancelled(Result result);
		
		/**
		 * Called once the future environment has been attached.
		 * 
		 * @param future
		 */
		void onAttached(FutureEnvironmentBuilder<Result> future);
	}
	
	/**
	 * Invoked by Errors in the Futures to allow resubmissions. 
	 *
	 * If the given exception has not been handled by the interceptor (or no interceptor is set),
	 * the onFailure method is invoked as usual. Otherwise onErrorIntercepted is invoked instead.
	 */
	static interface FailedFutureInterceptor {
		/**
		 * Can be used to intercept and process a futures error and decide if the exception can be consumed or has to be passed to the manager.
		 * @return true to consume the exception, meaning the onFailure method will get not invoked. Otherwise false has to be returned.
		 */
		boolean intercept(ListenableFuture<?> future, Throwable t);
	}
	
	public static class FutureEnvironmentBuilder<Result> {
		private Runnable				futureFailedCancelTask;
		public Runnable getFutureFailedCancelTask() {
			return futureFailedCancelTask;
		}

		public FutureEnvironmentBuilder<Result> setFutureFailedCancelTask(Runnable futureFailedCancelTask) {
			this.futureFailedCancelTask = futureFailedCancelTask;
			return this;
		}

		public Runnable getFutureFailedTryAgainTask() {
			return futureFailedTryAgainTask;
		}

		public FutureEnvironmentBuilder<Result> setFutureFailedTryAgainTask(Runnable futureFailedTryAgainTask) {
			this.futureFailedTryAgainTask = futureFailedTryAgainTask;
			return this;
		}

		public boolean isCancelable() {
			return cancelable;
		}

		public FutureEnvironmentBuilder<Result> setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		private Runnable				futureFailedTryAgainTask;
		private boolean cancelable;
		private boolean hasProgress;
		private int			progressDelay;
		private FailedFutureInterceptor	interceptor;
		private CalledHereCallback		backtrace;
		private FutureManagerCallback<Result>	managerCallback;
		private final ListenableFuture<Result>	future;
		private Object							messageObject;
		
		/**
		 * Progress delay defaults to 300 ms; the managerCallback is assigned before the null
		 * check, and null futures are rejected.
		 */
		protected FutureEnvironmentBuilder(Future<Result> future, FutureManagerCallback<Result> managerCallback) {
			this.managerCallback = managerCallback;
			this.progressDelay = 300;

			if (future == null) {
				throw new IllegalArgumentException();
			}
			// ListenableFutureTask is checked first because its progress support is known per
			// instance rather than by type.
			if (future instanceof ListenableFutureTask) {
				ListenableFutureTask< ? , Result> t = (ListenableFutureTask< ? , Result>) future;
				hasProgress = t.hasProgress();
				this.future = t;
			} else {
				if (future instanceof ListenableProgressFuture) {
					hasProgress = true;
					this.future = (ListenableFuture<Result>) future;				
				} else {
					if(future instanceof ListenableFuture){
						hasProgress = false;
						this.future = (ListenableFuture<Result>) future;
					} else {
						// plain futures are wrapped by a task which waits for their result
						final Future<Result> wrappedFuture = future;
						// A plain future is adapted by blocking a GCD task on get(), so its result
						// and failure reach the listeners; this wrapper has no progress.
						this.future = GCD.submit("wrapFuture", new Callable<Result>(){
							@Override
							public Result call() throws Exception {
								return wrappedFuture.get();
							}
						});
					}
				}
			}
		}
		
		public ListenableFuture<Result> getFuture(){
			return this.future;
		}
		
		public boolean hasProgress() {
			return hasProgress;
		}
		
		/**
		 * Call this to enable the backtrace callback which provides a stacktrace, in case of any exception from the future 
		 */
		public FutureEnvironmentBuilder<Result> backtrace() {
			this.backtrace = new CalledHereCallback("", false, true);
			return this;
		}

		/**
		 * Sets an identifier which is used by the manager. It may contain client specific options
		 * and is expected to remain unchanged during the process.
		 */
		public FutureEnvironmentBuilder<Result> setMessageObject(Object message) {
			messageObject =  message;
			return this;
		}
		
		/**
		 * Sets the delay in milliseconds for the progress updates.
		 * @param delay
		 */
		public FutureEnvironmentBuilder<Result> setProgressDelay(int delay) {
			this.progressDelay = delay;
			return this;
		}
		
		public int getProgressDelay(){
			return progressDelay;
		}
		
		
		public Object getMessageObject() {
			return messageObject;
		}
		
		/**
		 * Opens a possibility to intercept specific exceptions from the future chain. By returning true in
		 * {@link FailedFutureInterceptor}, you may declare that you have processed the exception yourself.
		 * You then have to notify the user somehow about that.
		 * @param interceptor
		 */
		public FutureEnvironmentBuilder<Result> setThrowableInterceptor(FailedFutureInterceptor interceptor){
			this.interceptor = interceptor;
			return this;
		}
		
		/**
		 * Attaches the configured future to the manager callbacks
		 * @return the attached future
		 */
		public ListenableFuture<Result> attach(){
			// onAttached is posted to the default handler, so it runs after attach() returns when
			// called from that handler's thread.
			HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
				
				@Override
				public void run() {
					if(managerCallback != null)
						managerCallback.onAttached(FutureEnvironmentBuilder.this);
				}
			});
			
			if(backtrace  != null)
				future.addCallback(backtrace);
			
			future.addCallback(new PostFutureCallback<Result>(){

				@Override
				protected void onFailed(Throwable t) {
					// Backtrace mode also prints the failure's stack trace before dispatching it.
					if(backtrace != null){
						t.printStackTrace();
					}
					
					if(interceptor != null){
						// The interceptor decides between onErrorIntercepted and onFailure;
						// exactly one of them is called per failure.
						if(interceptor.intercept(future, t)){
							if(managerCallback != null)
								managerCallback.onErrorIntercepted(t);							
						}
						else {
							if(managerCallback != null)
								managerCallback.onFailure(t);							
						}
					}
					else {
						if(managerCallback != null)
							managerCallback.onFailure(t);
					}
				}

				@Override
				protected void onCancelled(Result canceledResult) {
					if(managerCallback != null)
						managerCallback.onCancelled(canceledResult);						
				}

				@Override
				protected void onCompleted(Result result) {
					if(managerCallback != null)
						managerCallback.onSuccess(result);						
				}				
			});
			
			
			// hasProgress implies the future is a ListenableProgressFuture, which makes the cast
			// safe for the types set in the constructor.
			if(hasProgress){
				((ListenableProgressFuture<?, Result>)future).addCallback(new FutureProgressCallback<Object, Object>(){

					@Override
					public void onSuccess(Object result) {}

					@Override
					public void onFailure(Throwable t) {}

					@Override
					public void onProgressUpdate(final Object value) {
						// Each progress update is posted separately, so updates can queue up on
						// the handler.
						HandlerFactory.getInstance().getDefaultHandler().post(new Runnable() {
							
							@Override
							public void run() {
								if(managerCallback != null)
									managerCallback.onProgress(value);
							}
						});
					}});
			}
			
			return future;
		}

	}

}
