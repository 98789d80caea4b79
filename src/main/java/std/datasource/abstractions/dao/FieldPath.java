package std.datasource.abstractions.dao;

/**
 * Narrows Field to values of type Path, for typed field handling.
 */
public interface FieldPath extends Field<Path> {
}
