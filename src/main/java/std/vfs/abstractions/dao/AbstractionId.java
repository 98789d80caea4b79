package std.vfs.abstractions.dao;

/**   Vfs plugin is responsible to create and persist unique ID.
 */
public interface AbstractionId extends FieldString {
}
