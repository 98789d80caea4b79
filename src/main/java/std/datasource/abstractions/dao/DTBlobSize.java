/*
 * Holds one Long as a FieldLong; setValue answers with a fresh DTBlobSize instead of changing
 * this.
 */
package std.datasource.abstractions.dao;

public class DTBlobSize extends ImmutableDataTransfer<Long> implements FieldLong {

    public DTBlobSize(Long value) {
        super(value);
    }

    @Override
    public DTBlobSize setValue(Long value) {
        return new DTBlobSize(value);
    }
}
