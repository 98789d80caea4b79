/*
 * Holds one String as a FieldString; setValue answers with a fresh DTCategory, this one unchanged.
 */
package std.datasource.abstractions.dao;

public class DTCategory extends ImmutableDataTransfer<String> implements FieldString {

    public DTCategory(String value) {
        super(value);
    }

    @Override
    public DTCategory setValue(String value) {
        return new DTCategory(value);
    }
}
