package de.brilaro.lib.app;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.lib.utils.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Posts runnables to the main thread, running them only while the handler is
 * valid and queueing them otherwise until {@link #setValid(boolean)} is called
 * with true.
 * 
 */
public class ConstraintHandler {

	public static class ConstraintSettings {

		/**
		 * if true, posted runnables only run while the handler is valid;
		 * otherwise they are handed to the queue for setValid(true).
		 * Default true
		 */
		public boolean postIfValid = true;
		/**
		 * if true, all post runnables which failed testing for setValid will be
		 * queued internally and will be posted after or while calling setValid(true)
		 * Default true
		 */
		public boolean enqueueInvalidPosts = true;
		/**
		 * The maximum number of runnables posted while invalid. Default 1000
		 */
		public int postBufferLimit = 1000;
	}

	private ConstraintSettings mSettings;
	private boolean mValid;
	/**
	 * Runnables waiting for setValid(true); touched only from main-looper code paths.
	 */
	private LinkedList<Runnable> mPostRunnables = new LinkedList<Runnable>();
	private boolean mDestroyed = false;
	/**
	 * All posts run on the main thread regardless of the calling thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public ConstraintHandler(ConstraintSettings settings) {
		this.mSettings = settings;
	}

	/**
	 * Returns false once destroyed. Validity is checked when the runnable runs, not when it is
	 * posted.
	 */
	public boolean post(final Runnable r) {
		if (mDestroyed) {
			return false;
		}
		if (mSettings.postIfValid) {
			// opt a: run only if valid, otherwise hand over for later
			return mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isValid()) {
						r.run();
					} else {
						appendForValid(r);
					}
				}
			});
		} else {
			// opt b: post directly without checking validity
			return mHandler.post(r);
		}
	}

	public boolean postDelayed(final Runnable r, long ms) {
		if (mDestroyed) {
			return false;
		}
		if (mSettings.postIfValid) {
			// opt a: run only if valid, otherwise hand over for later
			return mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isValid()) {
						r.run();
					} else {
						appendForValid(r);
					}
				}
			}, ms);
		} else {
			// opt b: post directly without checking validity
			return mHandler.postDelayed(r, ms);
		}
	}


	private void appendForValid(Runnable r) {
		// When queueing is off, runnables arriving while invalid are discarded.
		if (mSettings.enqueueInvalidPosts) {
			mPostRunnables.add(r);
			// Drops the oldest entries first, so with the default limit of 1000 the 1001st post
			// evicts the first.
			while (mPostRunnables.size() > mSettings.postBufferLimit) {
				Log.w(this.getClass(),
						"cannot keep posted runnable, exceeding postBuffer limit, will remove...");
				mPostRunnables.removeFirst();
			}
		}
	}

	public boolean isValid() {
		return mValid;
	}

	/**
	 * Queued runnables are re-posted rather than run inline, so they run on a later loop pass and
	 * are checked for validity again.
	 */
	public void setValid(boolean valid) {
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new RuntimeException(
					"only modify from the same thread the handler has (UI Thread)");
		}
		this.mValid = valid;
		if (this.mValid) {
			if (mPostRunnables.size() > 0) {
				// Copies before clearing so that runnables re-queued by post during this loop are
				// not lost.
				ArrayList<Runnable> rs = new ArrayList<Runnable>(mPostRunnables);
				mPostRunnables.clear();
				for (Runnable r : rs) {
					post(r);
				}
			}
		}
	}

	/**
	 * if destroyed, the constraint handler will not process any more posts
	 */
	public void destroy() {
		mDestroyed = true;
		// Must be called on the main thread, since setValid throws otherwise.
		setValid(false);
		mPostRunnables.clear();
	}

}
