/*
 * Holds one Long as a FieldLong; it never equals another field class holding the same number.
 */
package std.datasource.abstractions.dao;

public class DTCount extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTCount(Long value) {
        super(value);
    }

    @Override
    public DTCount setValue(Long value) {
        return new DTCount(value);
    }
}
