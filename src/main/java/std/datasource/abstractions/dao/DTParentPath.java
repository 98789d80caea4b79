/*
 * Holds one Path as a FieldPath; it never equals a DTPath, even for the same Path.
 */
package std.datasource.abstractions.dao;

public class DTParentPath extends ImmutableDataTransfer<Path> implements FieldPath {

    public DTParentPath(Path value) {
        super(value);
    }

    @Override
    public DTParentPath setValue(Path value) {
        return new DTParentPath(value);
    }
}
