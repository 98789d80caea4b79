/*
 * Holds one Long as a FieldLong; setValue yields a new DTLastMod, this one stays.
 */
package std.datasource.abstractions.dao;

public class DTLastMod extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTLastMod(Long value) {
        super(value);
    }

    @Override
    public DTLastMod setValue(Long value) {
        return new DTLastMod(value);
    }
}
