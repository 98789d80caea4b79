package de.brilaro.core.concurrent;

import java.util.concurrent.Future;

/**
 * A {@link Future} that tells registered callbacks about its outcome.
 */
public interface ListenableFuture<V> extends Future<V> {

	/**
	 * The callback is called once, on the thread that completes the future, or at once on the
	 * calling thread if the future is already done. A cancelled future reports a
	 * {@link java.util.concurrent.CancellationException} to onFailure.
	 */
	void addCallback(FutureCallback<? super V> callback);
}
