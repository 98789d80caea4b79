package std.vfs.abstractions.dao;

/**
 * Returns the parent or empty for current toplevel context (not a filesystem like linux).
 */
public interface AbstractionParentPath extends FieldOptional<Path> {
}
