/*
 * Narrows Field so that getValue yields a boxed Long value.
 */
package std.vfs.abstractions.dao;

public interface FieldLong extends Field<Long> {
}
