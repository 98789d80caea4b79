package std.datasource.abstractions.dao;

/**
 * Narrows Field to values of type String, for typed field handling.
 */
public interface FieldString extends Field<String> {
}
