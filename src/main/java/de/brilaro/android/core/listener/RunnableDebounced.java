package de.brilaro.android.core.listener;

import java.util.Date;

/**
 * Runnable counterpart of the debounced click listener: runs inside the 300 ms window are dropped.
 */
public abstract class RunnableDebounced implements Runnable {

	/** the minimum time in millisecond between upcoming listener events */
	private static final long TIME_TO_DEBOUNCE = 300;

	/** the last time when the runnable was invoked */
	long mTime = 0;

	@Override
	public void run() {
		long newTime = new Date().getTime();

		// The window is measured from the last accepted run, so steady calls every 200 ms run
		// every second call.
		if (mTime == 0 || ((newTime - mTime) > TIME_TO_DEBOUNCE)) {
			mTime = newTime;
			runDebounced();
		}
	}

	protected abstract void runDebounced();
}
