package de.brilaro.core.concurrent;

import org.slf4j.LoggerFactory;

/**
 * Logs the failure of a future, which would otherwise go unseen when nobody calls get.
 */
public class ExceptionCallback implements FutureCallback<Object> {

	/**
	 * Successes are ignored. Failures are logged, including cancellation, which arrives as a
	 * CancellationException.
	 */
	@Override
	public void onSuccess(Object result) {
	}

	@Override
	public void onFailure(Throwable t) {
		LoggerFactory.getLogger(getClass()).error("future failed", t);
	}
}
