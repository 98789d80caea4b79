/*
 * Holds a List of String as a FieldList; equality defers to List.equals, so the order of tags
 * counts.
 */
package std.datasource.abstractions.dao;

public class DTTags extends ImmutableDataTransfer<java.util.List<String>> implements FieldList<String> {

    public DTTags(java.util.List<String> value) {
        super(value);
    }

    @Override
    public DTTags setValue(java.util.List<String> value) {
        return new DTTags(value);
    }
}
