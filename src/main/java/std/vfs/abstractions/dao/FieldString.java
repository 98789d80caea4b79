/*
 * Narrows Field so that getValue yields a String value.
 */
package std.vfs.abstractions.dao;

public interface FieldString extends Field<String> {
}
