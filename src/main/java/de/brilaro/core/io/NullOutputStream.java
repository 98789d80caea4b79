package de.brilaro.core.io;

import java.io.OutputStream;

/**
 * Discards what is written and counts the bytes.
 */
public class NullOutputStream extends OutputStream {

	private long mSize;

	@Override
	public void write(int b) {
		mSize++;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		mSize += len;
	}

	public long getSize() {
		return mSize;
	}
}
