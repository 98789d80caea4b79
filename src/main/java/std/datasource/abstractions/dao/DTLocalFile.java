/*
 * Holds one java.io.File as a FieldFile; equality follows File.equals on the held value.
 */
package std.datasource.abstractions.dao;

public class DTLocalFile extends ImmutableDataTransfer<java.io.File> implements FieldFile {

    public DTLocalFile(java.io.File value) {
        super(value);
    }

    @Override
    public DTLocalFile setValue(java.io.File value) {
        return new DTLocalFile(value);
    }
}
