package de.brilaro.lib.utils.network;

import de.brilaro.lib.utils.Log;

/**
 * Watchdog for a socket. If the WatchDogSocket has neither read nor written any
 * data within the timeout, it will be closed.
 */
public class WatchDogThread extends Thread {
	/**
	 * Idle limit in milliseconds. Because the thread sleeps this long between checks, a socket can
	 * stay idle up to about twice this, roughly 40 s.
	 */
	private long			mTimeout	= 20000;
	/**
	 * Not volatile, so a setActive(false) from another thread may be seen late; the loop ends at
	 * the latest after the next check.
	 */
	private boolean			mActive		= true;
	private WatchDogSocket	mSocket;

	public WatchDogThread(WatchDogSocket socket) {
		super("Socket: WatchDogThread");
		this.mSocket = socket;
	}

	@Override
	public void run() {

		while (this.mActive) {
			try {
				long lastWriteAction = this.mSocket.getLastWrittenTime();
				long lastReadAction = this.mSocket.getLastReadTime();
				long lastAction;
				// The newer of the two timestamps counts, so activity in either direction keeps
				// the socket alive.
				if (lastWriteAction > lastReadAction) {
					lastAction = lastWriteAction;
				}
				else {
					lastAction = lastReadAction;
				}
				
				long currentTime = System.currentTimeMillis();
				
				// A socket that never read or wrote is never closed by the watchdog.
				if (lastAction == 0) {
					// no read or write happened yet, skip this check
				}

				else if (currentTime > lastAction + this.mTimeout) {
					// force close the socket
					this.mActive = false;
					Log.w(this.getClass(), "WatchDog Timeout reached for ",
							this.mSocket, " will try to force close");
					// Each shutdown can throw on an already closed socket; a failure skips the
					// remaining steps.
					try {
						this.mSocket.shutdownInput();
						this.mSocket.shutdownOutput();
						this.mSocket.close();
					}
					catch (Exception e) {
						// the socket may already be in an invalid state
					}
					final WatchDogSocket sock = this.mSocket;
					// notify requires holding the socket's monitor, otherwise it throws
					// IllegalMonitorStateException.
					synchronized (sock) {
						this.mSocket.notify();
					}

					break;
				}

				Thread.sleep(this.mTimeout);

			}
			catch (Exception e) {
				// Any exception, including an interrupt during sleep, ends the watchdog for good.
				this.mActive = false;
				Log.e(this.getClass(), e, "got WatchDogException, will die");
			}
		}
	}

	public void setActive(boolean b) {
		this.mActive = b;
	}

}
