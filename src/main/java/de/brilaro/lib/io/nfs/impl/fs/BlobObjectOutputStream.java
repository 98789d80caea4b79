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

	private ObjectOutputStream mIn;

	public BlobObjectOutputStream(File f) throws IOException {
		// Creating the stream truncates the file and writes the stream header at once, before any
		// quota check.
		mIn = new ObjectOutputStream(new FileOutputStream(f));
	}

	public BlobObjectOutputStream(OutputStream out) throws IOException {
		mIn = new ObjectOutputStream(out);
	}

    @Override
    public void close() throws IOException {
        mIn.close();
    }

	@Override
	public ObjectOutputStream getDAO() {
		return mIn;
	}

}
