package de.brilaro.lib.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects runnables and runs them all on the main thread.
 */
public class DeferredCallHandler {

	private List<Runnable> mDeferred = java.util.Collections
			.synchronizedList(new ArrayList<Runnable>());

	private Handler mHandler;

	public DeferredCallHandler() {
		this.mHandler = new Handler(Looper.getMainLooper());
	}

	public void add(Runnable r) {
		this.mDeferred.add(r);
	}

	/**
	 * Off the main thread the run is posted and happens later; on it, the runnables run before
	 * this returns.
	 */
	public void execute() {

		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					exec();
				}
			});
		} else {
			exec();
		}
	}

	private void exec() {
		// Each runnable is removed as it runs, so a later execute runs only those added since.
		while (!mDeferred.isEmpty()) {
			mDeferred.remove(0).run();
		}
	}

}
