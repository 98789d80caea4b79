package std.datasource.abstractions.dao;

/**
 * Narrows Field to values of type java.io.File, for typed field handling.
 */
public interface FieldFile extends Field<java.io.File> {
}
