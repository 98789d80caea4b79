/*
 * Holds one String as a FieldString; setValue returns a new DTDisplayName, leaving this one as is.
 */
package std.datasource.abstractions.dao;

public class DTDisplayName extends ImmutableDataTransfer<String> implements FieldString {

    public DTDisplayName(String value) {
        super(value);
    }

    @Override
    public DTDisplayName setValue(String value) {
        return new DTDisplayName(value);
    }
}
