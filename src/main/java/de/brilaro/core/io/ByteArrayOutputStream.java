package de.brilaro.core.io;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An output stream into a byte array that grows as needed. It can start on a given array, e.g. a
 * reused buffer; {@link #backbufferAvailable()} tells whether the data still sits in that array.
 */
public class ByteArrayOutputStream extends OutputStream {

	protected byte[] buffer;
	protected int count;
	private final byte[] mBackbuffer;

	public ByteArrayOutputStream() {
		this(32);
	}

	public ByteArrayOutputStream(int size) {
		buffer = new byte[size];
		mBackbuffer = null;
	}

	public ByteArrayOutputStream(byte[] backbuffer) {
		buffer = backbuffer;
		mBackbuffer = backbuffer;
	}

	private void ensureCapacity(int capacity) {
		if (capacity > buffer.length) {
			// The buffer grows to at least double its size, so many small writes copy little in
			// total. After the first growth, the backbuffer is no longer written.
			buffer = Arrays.copyOf(buffer, Math.max(capacity, buffer.length * 2));
		}
	}

	@Override
	public void write(int b) {
		ensureCapacity(count + 1);
		buffer[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensureCapacity(count + len);
		System.arraycopy(b, off, buffer, count, len);
		count += len;
	}

	/**
	 * True while all written bytes are in the array given to the constructor.
	 */
	public boolean backbufferAvailable() {
		// Once the buffer has grown, it stays a new array, and reset keeps it, so this stays
		// false.
		return mBackbuffer != null && buffer == mBackbuffer;
	}

	/**
	 * The current array; only its first {@link #getSize()} bytes are valid.
	 */
	public byte[] getBackingBuffer() {
		return buffer;
	}

	public int getSize() {
		return count;
	}

	public byte[] toByteArray() {
		// This returns a copy of the valid bytes only; getBackingBuffer avoids the copy.
		return Arrays.copyOf(buffer, count);
	}

	public void reset() {
		count = 0;
	}
}
