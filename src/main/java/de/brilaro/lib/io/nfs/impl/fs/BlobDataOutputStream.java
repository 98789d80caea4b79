/*
 * Wraps a file, or an output stream it is given, in a DataOutputStream for blob writes.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * trivial access to an {@link OutputStream}
 * 
 */
public class BlobDataOutputStream extends AbsBlobImpl<DataOutputStream> {

	private DataOutputStream mOut;

	/**
	 * Opening the FileOutputStream creates the file or truncates any earlier content.
	 */
	public BlobDataOutputStream(File f) throws FileNotFoundException {
		mOut = new DataOutputStream(new FileOutputStream(f));
	}

	public BlobDataOutputStream(OutputStream out) throws FileNotFoundException {
		mOut = new DataOutputStream(out);
	}

    /**
     * Closing flushes the DataOutputStream and then closes the stream beneath it, including one
     * the caller passed in.
     */
    @Override
    public void close() throws IOException {
        mOut.close();
    }

	@Override
	public DataOutputStream getDAO() {
		return mOut;
	}

}
