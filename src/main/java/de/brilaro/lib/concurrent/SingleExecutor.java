/*
 * Runs Runnables on one dedicated thread that has a single pending-job slot: execute overwrites
 * the slot and wakes the thread, so a job not yet picked up is replaced by the next one and only
 * the latest runs. Exceptions thrown by a job are logged and the loop continues until shutdown.
 */
package de.brilaro.lib.concurrent;

import de.brilaro.lib.utils.Log;

import java.util.concurrent.Executor;

public class SingleExecutor implements Executor {
	private ExecThread mThread;
	private volatile Runnable mNextJob;
	private boolean mAlive = true;

	public SingleExecutor(String name, int priority) {
		mThread = new ExecThread(name);
		mThread.setPriority(priority);
		mThread.start();
	}

	@Override
	public void execute(Runnable command) {
		push(command);
		synchronized (mThread) {
			mThread.notify();
		}
	}

	private synchronized Runnable pop() {
		Runnable r = mNextJob;
		mNextJob = null;
		return r;
	}

	private synchronized void push(Runnable r) {
		mNextJob = r;
	}

	private class ExecThread extends Thread {

		public ExecThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			while (mAlive) {
				try {
					Runnable r = pop();
					if (r != null) {
						r.run();
					} else {
						synchronized (this) {
							// The slot is rechecked under the thread's monitor, the same one
							// execute takes to notify, so a job pushed after pop is seen here
							// instead of being waited past.
							if (mNextJob == null) {
								this.wait();
							}
						}
					}

				} catch (Throwable t) {
					t.printStackTrace();
					Log.e(getClass(), t);
				}
			}
		}

	}

	public void shutdown() {
		mAlive = false;
		synchronized (mThread) {
			mThread.notify();
		}
	}
}
