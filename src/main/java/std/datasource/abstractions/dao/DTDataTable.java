/*
 * Holds one String as a FieldString; setValue returns a new DTDataTable, leaving this one as is.
 */
package std.datasource.abstractions.dao;

public class DTDataTable extends ImmutableDataTransfer<String> implements FieldString {

    public DTDataTable(String value) {
        super(value);
    }

    @Override
    public DTDataTable setValue(String value) {
        return new DTDataTable(value);
    }
}
