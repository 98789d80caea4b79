/*
 * Declares an empty public class with no fields or methods.
 */
package std.vfs.implementations;

public class VFSRetryOnError {
}
