/*
 * Provides a blob as an ObjectInputStream over a file or over a stream it is given.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

/**
 * access to a blob by an {@link ObjectInputStream}
 * 
 */
public class BlobObjectInputStream extends AbsBlobImpl<ObjectInputStream> {

	private ObjectInputStream mIn;

	/**
	 * The ObjectInputStream constructor reads the stream header at once. An empty file or a file
	 * that was not serialized fails here, before any transaction sees the blob.
	 */
	public BlobObjectInputStream(File f) throws StreamCorruptedException, IOException {
		mIn = new ObjectInputStream(new FileInputStream(f));
	}

	public BlobObjectInputStream(InputStream in) throws StreamCorruptedException, IOException {
		mIn = new ObjectInputStream(in);
	}

    @Override
    public void close() throws IOException {
        mIn.close();
    }

	@Override
	public ObjectInputStream getDAO() {
		return mIn;
	}

}
