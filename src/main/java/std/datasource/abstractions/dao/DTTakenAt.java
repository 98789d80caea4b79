/*
 * Holds one Long as a FieldLong; setValue yields a new DTTakenAt, this one stays.
 */
package std.datasource.abstractions.dao;

public class DTTakenAt extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTTakenAt(Long value) {
        super(value);
    }

    @Override
    public DTTakenAt setValue(Long value) {
        return new DTTakenAt(value);
    }
}
