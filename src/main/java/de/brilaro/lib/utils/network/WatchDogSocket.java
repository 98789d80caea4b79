/*
 * After each connect this socket starts a WatchDogThread bound to itself and wraps its streams in
 * measuring delegators. The thread polls getLastReadTime and getLastWrittenTime and closes the
 * socket once both are older than its timeout. Reconnecting or closing deactivates the previous
 * thread.
 */
package de.brilaro.lib.utils.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * A WatchDog surveiced socket to control open network connections. The
 * WatchDogThread will take care of the current(currently constant) timeout of
 * 20s.
 */
public class WatchDogSocket extends Socket {
	private MeasuredOutputStreamDelegator	mMeasuredOutputStreamDelegator;
	private MeasuredInputStreamDelegator	mMeasuredInputStreamDelegator;
	private WatchDogThread					mWatchDogThread;

	@Override
	public void connect(SocketAddress remoteAddr) throws IOException {
		this.connect(remoteAddr, 0);
	}

	@Override
	public void connect(SocketAddress remoteAddr, int timeout)
			throws IOException {
		// Deactivate the watchdog of an earlier connect so its thread leaves the loop on its next
		// check.
		if (mWatchDogThread != null) {
			mWatchDogThread.setActive(false);
		}
		super.connect(remoteAddr, timeout);
		// The watchdog is created only after super.connect succeeds; a failed connect throws
		// before any thread exists.
		mWatchDogThread = new WatchDogThread(this);
		mWatchDogThread.start();
	}

	@Override
	public synchronized void close() throws IOException {
		if (mWatchDogThread != null) {
			mWatchDogThread.setActive(false);
		}
		super.close();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream os = super.getOutputStream();

		// A new delegator is made only when the underlying stream changes, so repeated calls
		// return the same wrapper and keep its recorded time.
		if (mMeasuredOutputStreamDelegator == null
				|| mMeasuredOutputStreamDelegator.getDelegated() != os) {
			mMeasuredOutputStreamDelegator = new MeasuredOutputStreamDelegator(
					os);
		}

		return mMeasuredOutputStreamDelegator;
	}



    @Override
    public InputStream getInputStream() throws IOException {
        InputStream in = super.getInputStream();
        if(mMeasuredInputStreamDelegator == null
                || mMeasuredInputStreamDelegator.getDelegated() != in) {
            mMeasuredInputStreamDelegator = new MeasuredInputStreamDelegator(in);
        }
        return mMeasuredInputStreamDelegator;
    }


	public long getLastReadTime() {
		// Returns 0 until getInputStream has been called, which the watchdog treats as no activity
		// yet.
		return mMeasuredInputStreamDelegator != null ? mMeasuredInputStreamDelegator
				.getLastReadTime() : 0;
	}

	public long getLastWrittenTime() {
		return mMeasuredOutputStreamDelegator != null ? mMeasuredOutputStreamDelegator
				.getLastWrittenTime() : 0;
	}

}
