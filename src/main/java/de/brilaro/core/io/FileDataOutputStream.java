package de.brilaro.core.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A buffered {@link DataOutputStream} into a file that can be forced to the device with
 * {@link #sync()}.
 */
public class FileDataOutputStream extends DataOutputStream {

	private final FileOutputStream mFile;

	public FileDataOutputStream(File file) throws IOException {
		this(new FileOutputStream(file));
	}

	private FileDataOutputStream(FileOutputStream file) {
		super(new BufferedOutputStream(file));
		mFile = file;
	}

	public void sync() throws IOException {
		// Flushes the buffer first; otherwise sync would force only bytes already handed to the
		// file.
		flush();
		mFile.getFD().sync();
	}
}
