package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool for short background jobs. Each job runs on a pool thread that carries the job's
 * name while it runs.
 */
public final class GCD {

	/**
	 * The cached pool makes threads as needed and reuses idle ones. Its threads are daemons, so
	 * they do not keep the JVM running.
	 */
	private static final ExecutorService sPool = Executors.newCachedThreadPool(new NamedThreadFactory("GCD",
			Thread.NORM_PRIORITY, true));

	private GCD() {
	}

	public static <T> ListenableFuture<T> submit(String name, Callable<T> callable) {
		return execute(name, new ListenableFutureTask<Object, T>(callable));
	}

	public static <P, T> ListenableProgressFuture<P, T> submit(String name, ProgressCallable<P, T> callable) {
		return execute(name, new ListenableFutureTask<P, T>(callable));
	}

	private static <P, T> ListenableFutureTask<P, T> execute(final String name, final ListenableFutureTask<P, T> task) {
		sPool.execute(new Runnable() {
			@Override
			public void run() {
				Thread thread = Thread.currentThread();
				// The pool thread's own name is restored in finally, so the thread is not left
				// carrying the job's name when reused, even if run throws.
				String poolName = thread.getName();
				thread.setName(name);
				try {
					task.run();
				} finally {
					thread.setName(poolName);
				}
			}
		});
		return task;
	}
}
