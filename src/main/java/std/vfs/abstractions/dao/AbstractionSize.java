package std.vfs.abstractions.dao;

/**
 * A physical size estimation.
 */
public interface AbstractionSize extends FieldLong {
}
