package std.datasource.abstractions.dao;

/**
 * Narrows Field to values of type Id, for typed field handling.
 */
public interface FieldId extends Field<Id> {
}
