package de.brilaro.core.lang;

/**
 * Computes a result from one input.
 *
 * @param <F> the input type
 * @param <T> the result type
 */
public interface Function<F, T> {

	/**
	 * Declares no checked exceptions; implementations must wrap them, e.g. in RuntimeIOException.
	 */
	T apply(F input);
}
