/*
 * Holds one Long as a FieldLong; setValue returns a new DTCreatedAt, leaving this one as is.
 */
package std.datasource.abstractions.dao;

public class DTCreatedAt extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTCreatedAt(Long value) {
        super(value);
    }

    @Override
    public DTCreatedAt setValue(Long value) {
        return new DTCreatedAt(value);
    }
}
