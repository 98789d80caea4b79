package std;

import org.jetbrains.annotations.NotNull;

/**
 * A function without result.
 */
public interface Procedure<V> {
	/**
	 * Applies this function to the given argument.
	 *
	 * @param value the function argument
	 */
	@NotNull
	void apply(@NotNull V value);
}
