package de.brilaro.core.concurrent;

/**
 * A {@link ListenableFuture} whose job also publishes progress values.
 */
public interface ListenableProgressFuture<Progress, V> extends ListenableFuture<V> {

	/**
	 * Besides the outcome, the callback receives each progress value published after it was added.
	 */
	void addCallback(FutureProgressCallback<? super Progress, ? super V> callback);
}
