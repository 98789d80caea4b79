package std.datasource.abstractions.dao;

/**
 * Base of all typed entry fields of a DTO. A field never changes: setValue returns a new one.
 */
public interface Field<T> {
    T getValue();

    /**
     * Implementations narrow the return type to their own class, e.g. DTPath.
     */
    Field<T> setValue(T value);
}
