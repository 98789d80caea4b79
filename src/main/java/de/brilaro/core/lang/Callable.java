package de.brilaro.core.lang;

/**
 * A task that works on a context it is given and returns a result.
 *
 * @param <R> the result type
 * @param <C> the type of the context passed to call
 */
public interface Callable<R, C> {

	/**
	 * Declares Exception, so any checked failure of the task reaches the caller.
	 */
	R call(C context) throws Exception;
}
