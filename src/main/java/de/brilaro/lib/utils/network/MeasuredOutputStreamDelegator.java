/*
 * Wraps an OutputStream, forwarding writes, flush and close to it and recording
 * System.currentTimeMillis after each write returns; getLastWrittenTime gives that moment to a
 * caller polling for activity.
 */
package de.brilaro.lib.utils.network;

import java.io.IOException;
import java.io.OutputStream;

public class MeasuredOutputStreamDelegator extends OutputStream {

	private OutputStream	mDelegate;
	/**
	 * Remains 0 until a write completes; flush and close do not update it, and a write that throws
	 * keeps the previous value.
	 */
	private long			mLastWritten;

	public MeasuredOutputStreamDelegator(OutputStream os) {

		this.mDelegate = os;
	}

	@Override
	public void write(int oneByte) throws IOException {
		this.mDelegate.write(oneByte);
		this.mLastWritten = System.currentTimeMillis();
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		this.mDelegate.write(buffer);
		this.mLastWritten = System.currentTimeMillis();
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		this.mDelegate.write(buffer, offset, count);
		this.mLastWritten = System.currentTimeMillis();
	}

	@Override
	public void close() throws IOException {
		this.mDelegate.close();
	}

	@Override
	public void flush() throws IOException {
		this.mDelegate.flush();
	}

	public long getLastWrittenTime() {
		return this.mLastWritten;
	}

	/**
	 * Get the OutputStream this Stream is delegating method calls to
	 * 
	 * @return The current delegate OutputStream
	 */
	public OutputStream getDelegated() {
		return this.mDelegate;
	}

}
