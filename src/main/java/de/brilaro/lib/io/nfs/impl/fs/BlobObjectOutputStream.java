/*
 * Provides a blob as an ObjectOutputStream over a file or over a stream it is given.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * access to a blob by an {@link ObjectOutputStream}
 * 
 */
public class BlobObjectOutputStream extends AbsBlobImpl<ObjectOutputStream> {

	private ObjectOutputStream mOut;

	/**
	 * The constructor writes the serialization header at once. The file is truncated on open, so
	 * afterwards it holds that header even if nothing else is written.
	 */
	public BlobObjectOutputStream(File f) throws IOException {
		mOut = new ObjectOutputStream(new FileOutputStream(f));
	}

	public BlobObjectOutputStream(OutputStream out) throws IOException {
		mOut = new ObjectOutputStream(out);
	}

    @Override
    public void close() throws IOException {
        mOut.close();
    }

	@Override
	public ObjectOutputStream getDAO() {
		return mOut;
	}

}
