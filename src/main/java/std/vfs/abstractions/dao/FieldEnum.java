/*
 * Narrows Field so that getValue yields a constant of the enum E.
 */
package std.vfs.abstractions.dao;

public interface FieldEnum<E extends Enum<E>> extends Field<E> {
}
