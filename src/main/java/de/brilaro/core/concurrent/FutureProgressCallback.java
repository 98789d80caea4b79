package de.brilaro.core.concurrent;

/**
 * Receives the progress and the outcome of a {@link ListenableProgressFuture}.
 */
public interface FutureProgressCallback<Progress, V> extends FutureCallback<V> {

	/**
	 * ListenableFutureTask calls this on the thread that publishes the value.
	 */
	void onProgressUpdate(Progress value);
}
