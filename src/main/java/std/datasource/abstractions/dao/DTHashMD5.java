/*
 * Holds one String as a FieldString; equal only to another DTHashMD5 with an equal string.
 */
package std.datasource.abstractions.dao;

public class DTHashMD5 extends ImmutableDataTransfer<String> implements FieldString {

    public DTHashMD5(String value) {
        super(value);
    }

    @Override
    public DTHashMD5 setValue(String value) {
        return new DTHashMD5(value);
    }
}
