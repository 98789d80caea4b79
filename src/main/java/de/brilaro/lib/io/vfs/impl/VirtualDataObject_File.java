package de.brilaro.lib.io.vfs.impl;

import de.brilaro.lib.io.vfs.UnkownOperationException;
import de.brilaro.lib.io.vfs.VFSURI;
import de.brilaro.lib.io.vfs.ops.OperationLocalFile;
import de.brilaro.lib.io.vfs.ops.OperationStreamRead;
import de.brilaro.lib.io.vfs.ops.OperationStreamWrite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data object backed by a plain system file, supporting local file access and stream reads and
 * writes.
 */
public class VirtualDataObject_File extends AbsDataObject implements OperationLocalFile, OperationStreamRead, OperationStreamWrite {

	private File mFile;

	/**
	 * Creates a vdo backed by a system file.
	 * 
	 * @param fs
	 *            owning file system
	 * @param uri
	 *            uri of this vdo
	 * @param f
	 *            systemfile to be backed
	 * @param name
	 *            name of this vdo
	 * @param container
	 *            true if underlying system file is a directory, must be
	 *            consistent with systemfile
	 */
	protected VirtualDataObject_File(AbsDataFileSystem fs, VFSURI uri, File f, String name, boolean container) {
		super(fs, uri, name, container);
		mFile = f;
	}

	@Override
	public <E> E getOperation(Class<E> operationClass) throws UnkownOperationException {
		// Compared by class identity, so only these exact interface classes are accepted, not
		// subtypes.
		if (operationClass == OperationLocalFile.class || operationClass == OperationStreamRead.class || operationClass == OperationStreamWrite.class)
			return (E) this;

		throw new UnkownOperationException(this, operationClass);
	}

	@Override
	public <E> boolean hasOperation(Class<E> operationClass) {
		if (operationClass == OperationLocalFile.class || operationClass == OperationStreamRead.class || operationClass == OperationStreamWrite.class)
			return true;

		return false;
	}

	@Override
	public OutputStream openToWrite() throws IOException {
		// Opening for writing truncates an existing file.
		return new FileOutputStream(mFile);
	}

	@Override
	public InputStream openToRead() throws IOException {
		return new FileInputStream(mFile);
	}

	@Override
	public File getFile() {
		return mFile;
	}

	@Override
	public String getAbsolutePath() {
		return mFile.getAbsolutePath();
	}

}
