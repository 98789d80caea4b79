package std.vfs.abstractions.dao;

/**
 * Milliseconds in unix format with 0 as epoch time (In java: System.currentTimeMills())
 */
public interface AbstractionLastMod extends FieldLong {
}
