package std.datasource.abstractions.dao;

/**
 * Narrows Field to values of type Long, boxed and so possibly null.
 */
public interface FieldLong extends Field<Long> {
}
