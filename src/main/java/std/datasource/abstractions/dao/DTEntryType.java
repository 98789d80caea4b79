package std.datasource.abstractions.dao;

import java.io.File;

/**
 * Like stat's S_IFMT: what can be done with an entry without looking at its content.
 */
public class DTEntryType extends ImmutableDataTransfer<DTEntryType.EntryType> implements FieldEnum<DTEntryType.EntryType> {

    public DTEntryType(EntryType value) {
        super(value);
    }

    @Override
    public DTEntryType setValue(EntryType value) {
        return new DTEntryType(value);
    }

    public enum EntryType {
        Regular,
        Directory;

        /**
         * Anything that is not a directory, including a file that does not exist, becomes Regular.
         */
        public static EntryType fromFile(File f) {
            return f.isDirectory() ? Directory : Regular;
        }
    }
}
