/*
 * Holds one Path as a FieldPath; setValue yields a new DTPath, this one stays.
 */
package std.datasource.abstractions.dao;

public class DTPath extends ImmutableDataTransfer<Path> implements FieldPath {

    public DTPath(Path value) {
        super(value);
    }

    @Override
    public DTPath setValue(Path value) {
        return new DTPath(value);
    }
}
