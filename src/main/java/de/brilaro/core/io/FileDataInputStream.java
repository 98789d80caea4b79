/*
 * Opens the file and reads typed values through a buffer; closing this stream closes the file
 * stream beneath.
 */
package de.brilaro.core.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A buffered {@link DataInputStream} from a file.
 */
public class FileDataInputStream extends DataInputStream {

	public FileDataInputStream(File file) throws IOException {
		super(new BufferedInputStream(new FileInputStream(file)));
	}
}
