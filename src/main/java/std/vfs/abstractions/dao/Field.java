package std.vfs.abstractions.dao;

/**
 * Base of all typed entry abstractions.
 */
public interface Field<T> {
	/**
	 * Return a very lightweight non-blocking field value representation.
	 */
	T getValue();
}
