package std.vfs.abstractions.dao;

import java.io.File;

/**
 * A entry type acts like a stat S_IFMT and specifies the coarsly what can be done with a entry
 * without even looking at the content.
 */
public interface AbstractionEntryType extends FieldEnum<AbstractionEntryType.EntryType> {

	enum EntryType {
		Regular,
		Directory,
		Block,
		CharacterDevice,
		Pipe,
		SymbolicLink,
		Socket;

		/**
		 * Only Directory or Regular is produced here; the other kinds never come from a File.
		 */
		public static EntryType fromFile(File f) {
			return f.isDirectory() ? Directory : Regular;
		}

	}
}
