package de.brilaro.core.concurrent;

/**
 * Dispatches the progress of a future.
 */
public interface FutureProgressDispatcher {
	
	/**
	 * Receives the same FutureProgress object as it changes, not a snapshot.
	 */
	public void dispatchProgress(FutureProgress progress);
    
}
