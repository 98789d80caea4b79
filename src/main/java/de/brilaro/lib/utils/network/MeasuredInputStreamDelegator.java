/*
 * Wraps an InputStream, forwarding every read and close to it and recording
 * System.currentTimeMillis after each read call returns, so a poller can ask getLastReadTime when
 * the stream last saw a read.
 */
package de.brilaro.lib.utils.network;

import java.io.IOException;
import java.io.InputStream;

public class MeasuredInputStreamDelegator extends InputStream {
	private InputStream	mDelegate;
	/**
	 * Stays 0 until the first read returns; a read that throws leaves it unchanged, while a read
	 * returning -1 at end of stream still updates it.
	 */
	private long		mLastRead;

	public MeasuredInputStreamDelegator(InputStream is) {
		this.mDelegate = is;
	}

	@Override
	public int read() throws IOException {
		int m = this.mDelegate.read();
		this.mLastRead = System.currentTimeMillis();
		return m;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int m = this.mDelegate.read(buffer);
		this.mLastRead = System.currentTimeMillis();
		return m;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {

		int m = this.mDelegate.read(buffer, offset, length);
		this.mLastRead = System.currentTimeMillis();
		return m;
	}

	@Override
	public void close() throws IOException {
		this.mDelegate.close();
	}

	public long getLastReadTime() {
		return this.mLastRead;
	}

	/**
	 * Get the InputStream this Stream is delegating method calls to
	 * 
	 * @return The current delegate InputStream
	 */
	public InputStream getDelegated() {
		return this.mDelegate;
	}

}
