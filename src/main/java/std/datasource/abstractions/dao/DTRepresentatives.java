/*
 * Holds a List of Id as a FieldList; setValue wraps the given list in a new DTRepresentatives
 * without copying it.
 */
package std.datasource.abstractions.dao;

public class DTRepresentatives extends ImmutableDataTransfer<java.util.List<Id>> implements FieldList<Id> {

    public DTRepresentatives(java.util.List<Id> value) {
        super(value);
    }

    @Override
    public DTRepresentatives setValue(java.util.List<Id> value) {
        return new DTRepresentatives(value);
    }
}
