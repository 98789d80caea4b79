/*
 * Wraps a file, or an input stream it is given, in a DataInputStream and hands that out as the
 * blob's data access object.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * trivial access to an {@link InputStream}
 * 
 */
public class BlobDataInputStream extends AbsBlobImpl<DataInputStream> {

	private DataInputStream mIn;

	public BlobDataInputStream(File f) throws FileNotFoundException {
		mIn = new DataInputStream(new FileInputStream(f));
	}

	/**
	 * Closing this blob closes the DataInputStream and with it the stream passed here, so the
	 * caller hands over ownership of that stream.
	 */
	public BlobDataInputStream(InputStream in) throws FileNotFoundException {
		mIn = new DataInputStream(in);
	}

	@Override
	public void close() throws IOException {
		mIn.close();
	}

	@Override
	public DataInputStream getDAO() {
		return mIn;
	}

}
