/*
 * Holds one Id as a FieldId; setValue yields a new DTId, this one stays.
 */
package std.datasource.abstractions.dao;

public class DTId extends ImmutableDataTransfer<Id> implements FieldId {

    public DTId(Id value) {
        super(value);
    }

    @Override
    public DTId setValue(Id value) {
        return new DTId(value);
    }
}
