/*
 * Runs memory-allocating jobs one at a time on a private worker thread and tracks their bytes
 * against a budget fixed in the constructor. Callers enqueue AllocationJobs and DeallocationJobs
 * under mLock; the worker first drains pending deallocations, then takes the next allocation job,
 * checks its peak size against the budget, and either runs malloc or asks the registered
 * AllocationObservers to free memory before retrying or rejecting the job. Besides reset, the
 * used-bytes counter moves only by values passed to notifyAllocation and notifyRelease. Idle, busy
 * and low-memory status and the shutdown callback are posted to the Android main looper.
 */
package de.brilaro.lib.concurrent;

import android.os.Handler;
import android.os.Looper;

import de.brilaro.lib.utils.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Allocation optimization will only work, if some thread is running allocation jobs and no threads are then using the allocated memory.
 * Consider a single allocation job, which allocates up to 130 MB and then doing an allocation job with some GB. This schenario will fail!
 */

public class SingleThreadAllocationExecutor implements AllocationExecutor {
	public static final int MB_16 = 16*1024*1024;
	public static final int MB_128 = 128*1024*1024;

	/**
	 * PRIO_LIFO jobs go to the front, PRIO_LILO jobs to the back, and the worker always takes from
	 * the front.
	 */
	private LinkedList<AllocationJob> mJobs = new LinkedList<AllocationJob>();
	private LinkedList<DeallocationJob> mDeallocJobs = new LinkedList<DeallocationJob>();
	private boolean mRunnning = true;
	private ProcessThread mThread = new ProcessThread();
	private ReentrantLock mLock = new ReentrantLock();
	private int mTotalMemoryBytes;
	// TODO implement cyclic observer
	private ArrayList<AllocationObserver> mObservers = new ArrayList<AllocationExecutor.AllocationObserver>();
	private ArrayList<AllocationStatusObserver> mStatusObservers = new ArrayList<AllocationExecutor.AllocationStatusObserver>();

	private Runnable mShutdownCallback;
	private Handler mHandler;

	/**
	 * IDs of jobs that are queued or running; an ID leaves the set once its job has finished or
	 * been rejected.
	 */
	private HashSet<Integer> mEnquedJobIDs = new HashSet<Integer>();
	private int mCurrentBytesUsed;
	private final boolean mDebug = false;

	public SingleThreadAllocationExecutor(int bytes) {
		mHandler = new Handler(Looper.getMainLooper());
		mTotalMemoryBytes = bytes;
		mThread.start();
	}


	
	/**
	 * Returns the used-bytes counter, the same value as getUsedMemory.
	 */
	public int getAllocatableBytes() {
		return mCurrentBytesUsed;
	}
	
	/**
	 * Notifies an allocation. This might be gratuitously wasted memory from the point of view of
	 * the executor. A call to this method MUST ONLY done by a {@link AllocationJob}.  
	 * 
	 * @param bytes >= 0
	 */
	public void notifyAllocation(int bytes) {
		
		// The limit is tested before the new bytes are added, so one call can push the count past
		// the total and only the next call throws. Example: total 100, used 90, bytes 20 gives 110
		// without an error.
		if (mCurrentBytesUsed > mTotalMemoryBytes) {
			throw new OutOfMemoryError("you have extended your allowed memory limits. Current=" + bToMB(mCurrentBytesUsed)+" new to alloc="+bToMB(bytes)+" allowed="+bToMB(mTotalMemoryBytes));
		}
		
		mCurrentBytesUsed += bytes;
	}
	
	/**
	 * Notifies an deallocation of bytes. A call to this method MUST ONLY done by a {@link DeallocationJob} or a
	 * {@link AllocationJob}.  
	 * @param bytes >= 0
	 */
	public void notifyRelease(int bytes) {
		mCurrentBytesUsed -= bytes;
	}
	
	/**
	 * 
	 * @param bytes
	 * @return true, if there is enough space to malloc the bytes.
	 */
	public boolean fits(int bytes) {
		// Example: with total 100 and used 60, 40 bytes fit (exactly 100) but 41 do not.
		return mCurrentBytesUsed + bytes <= mTotalMemoryBytes;
	}
	
	/**
	 * 
	 * @param bytes
	 * @return true, if there is enough space to malloc the bytes. Consider the maximum memory possible by
	 * this allocation engine. false is definitly false if the new bytes do not fit in the allowed blockspace
	 */
	public boolean mayFit(int bytes) {
		return bytes <= mTotalMemoryBytes;
	}
	
	/**
	 * Asks whether bytesToUse would fit after bytesToRelease were freed; the worker passes the
	 * observers' combined releasable memory.
	 */
	public boolean fits(int bytesToUse, int bytesToRelease) {
		return (mCurrentBytesUsed - bytesToRelease) + bytesToUse <= mTotalMemoryBytes;
	}
	
	private AllocationJob getOrWait() throws InterruptedException {
		AllocationJob job = get();
		if (job == null) {
			notifyStatus_onIdle();
			synchronized (mThread) {
				// The emptiness check and the wait share mThread's monitor, which execute also
				// takes to notify after adding a job, so a job enqueued after get() is either seen
				// here or notified while the worker waits.
				if (mRunnning && mJobs.isEmpty()) {
					mThread.wait(); 
				}
			}
			// This can still be null when the wake came from shutdown rather than from a new job.
			job = get();
			notifyStatus_onBusy();
		}
		return job;
	}
	
	
	private AllocationJob get() {
		mLock.lock();
		try {
			if (mJobs.isEmpty()) {
				return null;
			} else {
				return mJobs.removeFirst();
			}

		} finally {
			mLock.unlock();
		}
	}

	@Override
	public void execute(DeallocationJob dealloc) {
		
		// On the worker thread, for example from an observer's onLowMemory callback, the job runs
		// at once, so its freed bytes count before the worker checks fits again.
		if (Thread.currentThread() == mThread) {
			try {
				
				int bytes = dealloc.dealloc();
				notifyRelease(bytes);
			
			} catch (Throwable th) {
				Log.e(getClass(), th, dealloc);
			}
		} else {
		
			mLock.lock();
			try {
				mDeallocJobs.add(dealloc);
	
				synchronized (mThread) {
					// wake the waiting thread so it processes the pending deallocations
					if (mThread.getState() == Thread.State.WAITING) {
						// The interrupt makes wait throw InterruptedException; the run loop logs
						// it and restarts, draining deallocations first. A worker busy in malloc
						// is not interrupted and picks the job up on its next loop.
						mThread.interrupt();
					}
				}
			} finally {
				mLock.unlock();
			}
		}
	}


	@Override
	public boolean execute(final AllocationJob process) {
		boolean r = true;
		mLock.lock();
		try {
			final int id = process.getJobID();
			// An ID of -1 skips the duplicate check. A duplicate is rejected synchronously on the
			// caller's thread while mLock is held.
			if (id != -1) {
				if (mEnquedJobIDs.contains(id)) {
					process.onRejected(this, REJECTED_DUPLICATE);
					return false;
				}
			}
			mEnquedJobIDs.add(id);
			switch (process.getPriority()) {
			case PRIO_LIFO:
				mJobs.addFirst(process);
				break;
			case PRIO_LILO:
				mJobs.addLast(process);
				break;
			default:
				throw new IllegalArgumentException("the given priority is unsupported");
			}

		} finally {
			mLock.unlock();
		}
		synchronized (mThread) {
			mThread.notify();
		}
		return r;
	}

	@Override
	public void removeWaiting() {
		mLock.lock();
		try {
			mJobs.clear();
			mEnquedJobIDs.clear();
		} finally {
			mLock.unlock();
		}
	}

	@Override
	public void killActiveProcess() {
		synchronized (mThread) {
			// Interrupts the worker whatever it is doing: a waiting worker restarts its loop, and
			// a running job sees the interrupt flag.
			mThread.interrupt();
		}
	}

	/**
	 * Copies and clears the pending list under mLock, then runs the jobs outside the lock so they
	 * can enqueue further deallocations. Each returned byte count is subtracted, and a failing job
	 * is logged without stopping the rest.
	 */
	private void dealloc() {
		ArrayList<DeallocationJob> deallocs = new ArrayList<DeallocationJob>(mDeallocJobs.size());
		mLock.lock();
		try {
			deallocs.addAll(mDeallocJobs);
			mDeallocJobs.clear();
		} finally {
			mLock.unlock();
		}

		for (DeallocationJob job : deallocs) {
			try {
				// memory release
				int bytes = job.dealloc();
				notifyRelease(bytes);
			} catch (Throwable th) {
				Log.e(getClass(), th, job);
			}
		}
	}

	private class ProcessThread extends Thread {

		public ProcessThread() {
			super("SingleThreadAllocationExecutor");
		}

		/**
		 * Adds malloc's returned byte count to the used total, or 0 for a null job. Any Throwable,
		 * including a cancellation IOException or the OutOfMemoryError from notifyAllocation, is
		 * logged and swallowed so the worker keeps running.
		 */
		private void doJob(int bytes, int bytesDelta, AllocationJob job) throws IOException {
			try {
				int b = 0;
				if (job != null) {
					b = job.malloc();
				}
				notifyAllocation(b);
			} catch (Throwable e) {
				e.printStackTrace();
				Log.e(getClass(), e);
			}
		}

		@Override
		public void run() {
			while (mRunnning) {
				try {
					
					dealloc();
					AllocationJob job = getOrWait();
					try {
						// The check uses the larger of needed and peak bytes, and a peak of -1
						// means there is none. Example: needed 10 MB with peak 30 MB gives now =
						// 30 MB; needed 10 MB with peak -1 gives now = 10 MB.
						int needed = job.getBytes();
						int max = job.getPeakBytes();
						if (max == -1) {
							max = needed;
						}
						int delta = max - needed;
						
						int now = Math.max(needed, max);
						
						if (fits(now)) {
							doJob(max, delta, job);
						} else {
							// Observers are warned only when the job could fit the total at all
							// and their reported releasable memory would make room; their
							// deallocations are then drained and fits is checked again. Example:
							// total 100, used 80, now 30, releasable 20: 60 + 30 = 90 fits, so the
							// warning is sent.
							if (mayFit(now) && fits(now, getPossibleReleasableMemory())) {
								notifyMemoryWarning();
								dealloc();
								if (fits(now)) {
									doJob(max, delta, job);
								} else {
									removeJobID(job);
									job.onRejected(SingleThreadAllocationExecutor.this, REJECTED_LOWMEMORY);
								}
							} else {
								removeJobID(job);
								job.onRejected(SingleThreadAllocationExecutor.this, REJECTED_LOWMEMORY);
							}

						}

					} finally {
						// Frees the ID after every outcome, so a job with the same ID can be
						// enqueued again.
						removeJobID(job);
					}
				} catch (InterruptedException e) {
					Log.w(getClass(), "interrupting");
				} catch (Throwable t) {
					t.printStackTrace();
					Log.e(getClass(), t);
				}
			}
			mThread = null;
			Log.w(getClass(), "processing shutdown hook...");
			Runnable shutdownCb = mShutdownCallback;
			mShutdownCallback = null;
			mHandler.post(shutdownCb);
		}

	}

	private float bToMB(int b) {
		return b / 1024f / 1024f;
	}

	@Override
	public void shutdown(Runnable shutdownHook) {
		mShutdownCallback = shutdownHook;
		// The worker is woken so it notices this even while waiting for jobs.
		mRunnning = false;
		ProcessThread thread = mThread;
		if (thread != null) {
			synchronized (thread) {
				thread.notify();
			}
		}
		// Pending deallocations run here on the calling thread, not on the worker.
		dealloc();
	}

	@Override
	public void shutdownNow(Runnable shutdownHook) {

		// Interrupts the worker, drops pending deallocation jobs without running them and clears
		// both observer lists.
		mShutdownCallback = shutdownHook;
		Log.w(getClass(), "Warning: Call to shutdownNow may leave allocated resources alive.");
		mRunnning = false;

		synchronized (mThread) {
			mThread.interrupt();
		}
		mDeallocJobs.clear();
		mObservers.clear();
		mStatusObservers.clear();
		mThread = null;
	}

	private void notifyMemoryWarning() {
		// Observers are called synchronously on the worker thread; status observers then hear of
		// it through the main looper.
		int s = mObservers.size();
		for (int i = 0; i < s; i++) {
			mObservers.get(i).onLowMemory(this);
		}
		notifyStatus_onLowMemory();
	}

	private int getPossibleReleasableMemory() {
		int total = 0;
		int s = mObservers.size();
		for (int i = 0; i < s; i++) {
			total += mObservers.get(i).getReleasableMemory(this);
		}
		return total;
	}

	@Override
	public void registerAllocationObserver(AllocationObserver observer) {
		mObservers.add(observer);
	}

	@Override
	public void unregisterAllocationObserver(AllocationObserver observer) {
		mObservers.remove(observer);
	}

	@Override
	public void reset() {
		// mLock is reentrant, so the nested removeWaiting can take it again without blocking.
		mLock.lock();
		try {
			Log.w(getClass(), "Reset allocationexector");
			removeWaiting();
			mCurrentBytesUsed = 0;
		} finally {
			mLock.unlock();
		}
	}

	private void removeJobID(AllocationJob job) {
		if (job != null) {
			mLock.lock();
			try {
				mEnquedJobIDs.remove(job.getJobID());
			} finally {
				mLock.unlock();
			}
		}
	}

	private void notifyStatus_onBusy() {
		// The status observer list is read on the main thread when the posted Runnable runs, not
		// when it is posted.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				int s = mStatusObservers.size();
				for (int i = 0; i < s; i++) {
					mStatusObservers.get(i).onBecomeBusy(SingleThreadAllocationExecutor.this);
				}
			}
		});

	}

	private void notifyStatus_onIdle() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				int s = mStatusObservers.size();
				for (int i = 0; i < s; i++) {
					mStatusObservers.get(i).onBecomeIdle(SingleThreadAllocationExecutor.this);
				}
			}
		});

	}

	private void notifyStatus_onLowMemory() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				int s = mStatusObservers.size();
				for (int i = 0; i < s; i++) {
					mStatusObservers.get(i).onLowMemory(SingleThreadAllocationExecutor.this);
				}
			}
		});

	}

	@Override
	public void registerAllocationStatusObserver(AllocationStatusObserver observer) {
		mStatusObservers.add(observer);

	}

	@Override
	public void unregisterAllocationStatusObserver(AllocationStatusObserver observer) {
		mStatusObservers.remove(observer);
	}

	@Override
	public int getTotalMemory() {
		return mTotalMemoryBytes;
	}

	@Override
	public int getUsedMemory() {
		return mCurrentBytesUsed;
	}

}
