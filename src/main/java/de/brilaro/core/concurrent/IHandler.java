package de.brilaro.core.concurrent;

/**
 * Runs posted runnables one after the other on the handler's thread.
 */
public interface IHandler {

	boolean post(Runnable runnable);

	boolean postDelayed(Runnable runnable, long delayMillis);

	/**
	 * ThreadHandler matches posts by identity, not by equals.
	 */
	void removeCallbacks(Runnable runnable);
}
