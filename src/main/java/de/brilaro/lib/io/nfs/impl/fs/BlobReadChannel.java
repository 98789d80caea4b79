/*
 * Exposes a blob as a LocatedReadableByteChannel. The channel covers either a whole file that this
 * class opens itself, or a region of a channel the caller supplies.
 */
package de.brilaro.lib.io.nfs.impl.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * read access to a blob by a {@link LocatedReadableByteChannel}; only closes
 * the channel if it was opened here
 * 
 */
public class BlobReadChannel extends AbsBlobImpl<LocatedReadableByteChannel> {

	private LocatedReadableByteChannel mC;

	/**
	 * This flag is true only when this object opened the file itself, so close leaves a channel
	 * supplied by the caller open.
	 */
	private boolean mNeedsClose;

	public BlobReadChannel(File f) throws FileNotFoundException {
		FileInputStream fis = new FileInputStream(f);
		// The region starts at offset 0 and spans the file's length as it was at open time, cast
		// to int.
		mC = new LocatedReadableByteChannel(fis.getChannel(), 0, (int) f.length());
		mNeedsClose = true;
	}

	public BlobReadChannel(FileChannel in, long offset, int length) {
		mC = new LocatedReadableByteChannel(in, offset, length);
		mNeedsClose = false;
	}

	@Override
	public void close() throws IOException {
		if (mNeedsClose) {
			mC.close();
		}
	}

	@Override
	public LocatedReadableByteChannel getDAO() {
		return mC;
	}

}
