/*
 * Provides process-wide executors: an unbounded pool, a pool sized to the processors and a lazily
 * created one that posts to the Android main looper.
 */
package std.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared executors.
 */
public final class Exec {
	/**
	 * What happens to a task whose scope ended before it ran.
	 */
	public enum WhenOutOfScope {
		Discard
	}

	/**
	 * Pool threads are daemons, so they do not keep the process alive.
	 */
	private static final Executor BACKGROUND = from(Executors.newCachedThreadPool(factory("bg", Thread.NORM_PRIORITY)));
	/**
	 * At least two threads, even on a single processor.
	 */
	private static final Executor LIMITED_BACKGROUND = from(Executors.newFixedThreadPool(
			Math.max(2, Runtime.getRuntime().availableProcessors()), factory("lbg", Thread.NORM_PRIORITY)));
	private static Executor sMain;

	private Exec() {
	}

	private static ThreadFactory factory(final String name, final int priority) {
		// Each factory has its own counter, naming threads exec-bg-1, exec-bg-2 and so on.
		final AtomicInteger count = new AtomicInteger();
		return runnable -> {
			final Thread t = new Thread(runnable, "exec-" + name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			t.setPriority(priority);
			return t;
		};
	}

	public static Executor from(final ExecutorService service) {
		return service::execute;
	}

	/**
	 * The Android main thread.
	 */
	public static synchronized Executor inMain() {
		// Created on first use; the method is synchronized so only one Handler is made.
		if (sMain == null) {
			final Handler handler = new Handler(Looper.getMainLooper());
			sMain = handler::post;
		}
		return sMain;
	}

	public static boolean isMainThread() {
		// Checks for null first, so the method returns false when there is no main looper.
		return Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Unbounded, for work that mostly waits.
	 */
	public static Executor inBackground() {
		return BACKGROUND;
	}

	/**
	 * As many threads as processors, for work that computes.
	 */
	public static Executor inLimitedBackground() {
		return LIMITED_BACKGROUND;
	}
}
