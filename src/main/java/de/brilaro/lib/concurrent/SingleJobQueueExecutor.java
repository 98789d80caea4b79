package de.brilaro.lib.concurrent;

import de.brilaro.lib.utils.thread.ThreadFactoryCustomPri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SingleJobQueueExecutor<E> {
	private static final boolean DEBUG = false;
	private ExecutorService mPool;
	private E mNextJob;
	private boolean mWorking;
	private ReentrantLock mLock = new ReentrantLock();

	/**
	 * @param name use a name for debugging purposes to check the matching thread
	 * @param prio
	 */
	public SingleJobQueueExecutor(String name, int prio) {
		mPool = Executors.newFixedThreadPool(1, new ThreadFactoryCustomPri(name, prio));
	}


	public SingleJobQueueExecutor(String name) {
		this(name, 5);
	}

	/**
	 * Only the most recent job is kept while one is running; intermediate jobs are overwritten and
	 * skipped.
	 */
	public void execute(final E job) {
		mLock.lock();
		try {
			mNextJob = job;
		} finally {
			mLock.unlock();
		}
		runNextJob();
	}



	private void runNextJob() {
		// Read under the lock, so a job set concurrently is picked up by the next
		// runNextJob instead.
		final E currentJob;
		try {
			mLock.lock();
			currentJob = mNextJob;

			if (currentJob == null) {
				// nothing to do
				if (!mWorking) {
					allJobsFinished();
				}
				return;
			}
			if (mWorking) {
				return;
			}

			mNextJob = null;
			mWorking = true;

		} finally {
			mLock.unlock();
		}

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					executeJob(currentJob);
				} finally {
					// Cleared before recursing so the follow-up call can start the pending job or
					// report allJobsFinished.
					mWorking = false;
					runNextJob();
				}
			}
		};
		mPool.execute(r);
	}

	/**
	 * Called when no job is pending and no job is running.
	 */
	protected void allJobsFinished() {
	}

	public void destroy() {
		mPool.shutdownNow();
	}

	protected abstract void executeJob(E job);
}
