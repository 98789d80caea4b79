/*
 * Holds one Id as a FieldId; a DTId with the same Id never equals it.
 */
package std.datasource.abstractions.dao;

public class DTParentId extends ImmutableDataTransfer<Id> implements FieldId {

    public DTParentId(Id value) {
        super(value);
    }

    @Override
    public DTParentId setValue(Id value) {
        return new DTParentId(value);
    }
}
