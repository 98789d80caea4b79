/*
 * A deprecated interface for a function that takes no argument and returns a value.
 */
package std;

@Deprecated
public interface NullaryFunction<E> {
	E apply();
}
