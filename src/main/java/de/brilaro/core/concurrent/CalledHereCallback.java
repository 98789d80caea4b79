package de.brilaro.core.concurrent;

import org.slf4j.LoggerFactory;

/**
 * Remembers the stack of the thread that creates it, so that the outcome of a future that runs on
 * another thread can be logged together with the place that started it.
 */
public class CalledHereCallback implements FutureCallback<Object> {

	private final Throwable mCalledHere;
	private final boolean mLogSuccess;
	private final boolean mLogFailure;

	public CalledHereCallback(String message, boolean logSuccess, boolean logFailure) {
		// The Throwable is made here, not in the callbacks, so its stack trace shows where this
		// callback was created. It is logged beside the outcome.
		mCalledHere = new Throwable("called here " + message);
		mLogSuccess = logSuccess;
		mLogFailure = logFailure;
	}

	@Override
	public void onSuccess(Object result) {
		if (mLogSuccess) {
			LoggerFactory.getLogger(getClass()).info("future succeeded: " + result, mCalledHere);
		}
	}

	@Override
	public void onFailure(Throwable t) {
		if (mLogFailure) {
			LoggerFactory.getLogger(getClass()).error("future failed: " + t, mCalledHere);
		}
	}
}
