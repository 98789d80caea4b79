/*
 * Exposes a blob as a LocatedWriteableByteChannel, either over a file that this class opens itself
 * or over a region of a channel the caller supplies.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * write access to a blob by a {@link LocatedWriteableByteChannel}; only
 * closes the channel if it was opened here
 * 
 */
public class BlobWriteChannel extends AbsBlobImpl<LocatedWriteableByteChannel> {

	private LocatedWriteableByteChannel mC;

	/**
	 * This flag is true only when this object opened the file itself, so close leaves a channel
	 * supplied by the caller open.
	 */
	private boolean mNeedsClose;

	public BlobWriteChannel(File f) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(f);
		// The FileOutputStream truncates the file, and the channel starts writing at offset 0.
		mC = new LocatedWriteableByteChannel(fos.getChannel(), 0, -1);
		mNeedsClose = true;
	}

	public BlobWriteChannel(FileChannel in, long offset, int length) {
		mC = new LocatedWriteableByteChannel(in, offset, length);
		mNeedsClose = false;
	}

	@Override
	public void close() throws IOException {
		if (mNeedsClose) {
			mC.close();
		}
	}

	@Override
	public LocatedWriteableByteChannel getDAO() {
		return mC;
	}

}
