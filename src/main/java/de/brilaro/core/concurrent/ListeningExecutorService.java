package de.brilaro.core.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * An {@link ExecutorService} whose submitted tasks are {@link ListenableFuture}s.
 */
public interface ListeningExecutorService extends ExecutorService {

	/**
	 * The narrowed return type gives callers addCallback without a cast.
	 */
	@Override
	<T> ListenableFuture<T> submit(Callable<T> task);
}
