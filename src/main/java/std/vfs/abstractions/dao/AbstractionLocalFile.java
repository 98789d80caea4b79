package std.vfs.abstractions.dao;

/**
 * Optional because there may be no corresponding local file.
 */
public interface AbstractionLocalFile extends FieldFile {
}
