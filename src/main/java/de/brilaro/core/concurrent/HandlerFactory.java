package de.brilaro.core.concurrent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Holds the default {@link IHandler}, which the Post* callbacks post to. An application with a UI
 * thread sets a handler of that thread; until then the default handler runs the posts in order on a
 * thread of its own.
 */
public class HandlerFactory {

	/**
	 * The single instance is created eagerly when the class loads.
	 */
	private static final HandlerFactory sInstance = new HandlerFactory();

	private IHandler mDefaultHandler;

	public static HandlerFactory getInstance() {
		return sInstance;
	}

	/**
	 * Synchronized so that concurrent first calls share one ThreadHandler instead of starting two
	 * threads.
	 */
	public synchronized IHandler getDefaultHandler() {
		if (mDefaultHandler == null) {
			mDefaultHandler = new ThreadHandler();
		}
		return mDefaultHandler;
	}

	private static class ThreadHandler implements IHandler {

		/**
		 * There is a single scheduler thread, so posts run one after another, never at the same
		 * time.
		 */
		private final ScheduledExecutorService mThread = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
				"DefaultHandler", Thread.NORM_PRIORITY, true));
		private final Queue<Post> mPending = new ConcurrentLinkedQueue<Post>();

		private class Post implements Runnable {
			final Runnable runnable;
			ScheduledFuture<?> future;

			Post(Runnable runnable) {
				this.runnable = runnable;
			}

			@Override
			public void run() {
				// The post is removed before it runs, so a removeCallbacks from inside the
				// runnable no longer finds it.
				mPending.remove(this);
				runnable.run();
			}
		}

		@Override
		public boolean post(Runnable runnable) {
			return postDelayed(runnable, 0);
		}

		@Override
		public boolean postDelayed(Runnable runnable, long delayMillis) {
			Post post = new Post(runnable);
			// The post is added before it is scheduled, so one that runs at once can still remove
			// itself from the queue.
			mPending.add(post);
			post.future = mThread.schedule(post, delayMillis, TimeUnit.MILLISECONDS);
			return true;
		}

		@Override
		public void removeCallbacks(Runnable runnable) {
			for (Post post : mPending) {
				// Only posts whose cancel succeeds are removed, so one already running finishes.
				// future is null until schedule has returned.
				if (post.runnable == runnable && post.future != null && post.future.cancel(false)) {
					mPending.remove(post);
				}
			}
		}
	}
}
