package std.vfs.abstractions.dao;

/**
 * A virtual path, which is always valid according to our interpretation: There must be no root directory, because
 * there is nothing like a filesystem in a vfs. There is always a virtual parent path, which may be a filesystem,
 * single file, DocumentProvider, Path appears solely localized and does not represent any io operation.
 */
public interface AbstractionPath extends Field<Path> {
}
