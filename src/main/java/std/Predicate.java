package std;

/**
 * A test on a value; {@link Predicate$} combines them.
 */
public interface Predicate<T> extends Function<Boolean, T> {
}
