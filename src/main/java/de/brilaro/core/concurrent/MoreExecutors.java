/*
 * Adapts any ExecutorService so that submit returns a ListenableFuture: AbstractExecutorService
 * wraps each Callable in a ListenableFutureTask through newTaskFor and hands it to execute, which
 * passes it to the delegate, as do the shutdown and termination calls.
 */
package de.brilaro.core.concurrent;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Factory for {@link ListeningExecutorService}s.
 */
public final class MoreExecutors {

	private MoreExecutors() {
	}

	/**
	 * Runs the tasks on the given executor, each as a {@link ListenableFutureTask}.
	 */
	public static ListeningExecutorService listeningDecorator(ExecutorService delegate) {
		return new ListeningDecorator(delegate);
	}

	private static class ListeningDecorator extends AbstractExecutorService implements ListeningExecutorService {

		private final ExecutorService mDelegate;

		ListeningDecorator(ExecutorService delegate) {
			mDelegate = delegate;
		}

		@Override
		protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
			// Progress type is Object because a plain Callable publishes none; a ProgressCallable
			// given here is still bound to the task by its constructor.
			return new ListenableFutureTask<Object, T>(callable);
		}

		@Override
		public <T> ListenableFuture<T> submit(Callable<T> task) {
			// The cast holds because super.submit returns what newTaskFor made.
			return (ListenableFuture<T>) super.submit(task);
		}

		@Override
		public void execute(Runnable command) {
			// The decorator owns no threads; the delegate runs the wrapped task and decides about
			// shutdown.
			mDelegate.execute(command);
		}

		@Override
		public void shutdown() {
			mDelegate.shutdown();
		}

		@Override
		public List<Runnable> shutdownNow() {
			return mDelegate.shutdownNow();
		}

		@Override
		public boolean isShutdown() {
			return mDelegate.isShutdown();
		}

		@Override
		public boolean isTerminated() {
			return mDelegate.isTerminated();
		}

		@Override
		public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
			return mDelegate.awaitTermination(timeout, unit);
		}
	}
}
