/*
 * Writes into the caller's array without ever growing it, counting the bytes written; a write that
 * would pass the end throws IOException and writes nothing.
 */
package de.brilaro.core.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream into a byte array of fixed size; writing past its end fails.
 */
public class ByteArrayOutputStreamFixed extends OutputStream {

	private final byte[] mBuffer;
	private int mCount;

	public ByteArrayOutputStreamFixed(byte[] buffer) {
		mBuffer = buffer;
	}

	@Override
	public void write(int b) throws IOException {
		if (mCount >= mBuffer.length) {
			throw new IOException("buffer of " + mBuffer.length + " bytes is full");
		}
		mBuffer[mCount++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// The whole length is checked first, so 10 bytes into a 16-byte array already holding 8
		// fail with nothing copied.
		if (mCount + len > mBuffer.length) {
			throw new IOException("buffer of " + mBuffer.length + " bytes is full");
		}
		System.arraycopy(b, off, mBuffer, mCount, len);
		mCount += len;
	}

	public byte[] getBackedBuffer() {
		return mBuffer;
	}

	public int getWrittenBytes() {
		return mCount;
	}
}
