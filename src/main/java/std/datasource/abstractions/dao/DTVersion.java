/*
 * Holds one Long as a FieldLong; setValue yields a new DTVersion, this one stays.
 */
package std.datasource.abstractions.dao;

public class DTVersion extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTVersion(Long value) {
        super(value);
    }

    @Override
    public DTVersion setValue(Long value) {
        return new DTVersion(value);
    }
}
