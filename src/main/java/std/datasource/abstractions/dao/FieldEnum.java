package std.datasource.abstractions.dao;

/**
 * Narrows Field to values that are constants of the enum type E.
 */
public interface FieldEnum<E extends Enum<E>> extends Field<E> {
}
