package std.vfs.abstractions.dao;

/**
 * Think of filename, dir name or similar.
 */
public interface AbstractionDisplayName extends FieldString {
}
