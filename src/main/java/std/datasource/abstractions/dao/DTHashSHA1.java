/*
 * Holds one String as a FieldString; equal only to another DTHashSHA1 with an equal string, never
 * to a DTHashMD5.
 */
package std.datasource.abstractions.dao;

public class DTHashSHA1 extends ImmutableDataTransfer<String> implements FieldString {

    public DTHashSHA1(String value) {
        super(value);
    }

    @Override
    public DTHashSHA1 setValue(String value) {
        return new DTHashSHA1(value);
    }
}
