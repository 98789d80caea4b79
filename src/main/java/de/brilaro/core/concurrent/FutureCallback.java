package de.brilaro.core.concurrent;

/**
 * Receives the outcome of a {@link ListenableFuture}.
 */
public interface FutureCallback<V> {

	void onSuccess(V result);

	/**
	 * For a cancelled AbstractFuture, t is a CancellationException.
	 */
	void onFailure(Throwable t);
}
