/*
 * Holds one String as a FieldString; setValue yields a new DTRevision, this one stays.
 */
package std.datasource.abstractions.dao;

public class DTRevision extends ImmutableDataTransfer<String> implements FieldString {

    public DTRevision(String value) {
        super(value);
    }

    @Override
    public DTRevision setValue(String value) {
        return new DTRevision(value);
    }
}
