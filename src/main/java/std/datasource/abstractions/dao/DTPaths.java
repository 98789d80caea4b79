/*
 * Holds a List of Path as a FieldList; equality defers to List.equals, so element order counts.
 */
package std.datasource.abstractions.dao;

public class DTPaths extends ImmutableDataTransfer<java.util.List<Path>> implements FieldList<Path> {

    public DTPaths(java.util.List<Path> value) {
        super(value);
    }

    @Override
    public DTPaths setValue(java.util.List<Path> value) {
        return new DTPaths(value);
    }
}
