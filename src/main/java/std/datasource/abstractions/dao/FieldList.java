package std.datasource.abstractions.dao;

import java.util.List;

/**
 * Narrows Field to values that are a java.util.List of T.
 */
public interface FieldList<T> extends Field<List<T>> {
}
