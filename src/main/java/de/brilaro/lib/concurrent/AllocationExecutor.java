package de.brilaro.lib.concurrent;

import java.io.IOException;

/**
 * Implementations have to assure, that a concurrent access to the underlying memory does not fail for any implementation reason, not even with 
 * native code or highly optimized/parallel datastructures. Java memory model guarantees no memory visibility between threads!
 */
public interface AllocationExecutor {

	/**
	 * PRIO_LIFO puts a job at the head of the queue, PRIO_LILO at the tail; other values are
	 * rejected by the executor.
	 */
	public final static int PRIO_LIFO = 0;
	public final static int PRIO_LILO = 1;
	
	public final static int REJECTED_DUPLICATE = 1;
	public final static int REJECTED_LOWMEMORY = 2;
	
	/**
	 * A job which allocates memory. {@link #malloc()} may throw an {@link IOException}, if the job was cancelled
	 * and the implementation needs to unroll after the cancel. You may have to
	 * free resources, if you did not return 0. 
	 */
	public static interface AllocationJob {
		/**
		 * The ID, if != -1, is used to assure, that a job with the corresponding ID is not in the queue. Otherwise the
		 * job is rejected with {@link AllocationExecutor#REJECTED_DUPLICATE} in the execute method.
		 */
		public int getJobID();
		
		/**
		 * The allocation executor calls this method after the {@link AllocationJob} was removed from the active queue
		 * (no forced dequeue is called by the executor).
		 * @param executor the calling executor
		 * @param reason REJECTED_LOWMEMORY the job was cancelled due low memory condition
		 * 				 REJECTED_DUPLICATE the job was cancelled cause it was already in the queue
		 */
		public void onRejected(AllocationExecutor executor, int reason);
		
		public int getPriority();
		/**
		 * The bytes which should be set as an allocation target. Anyway the overall size will be 
		 * calculated by looking for other pending {@link AllocationJob}s. 
		 * A peak allocation will be done, if necessary temporarely and then the allocation will be lowered again.
		 * Implementions must abort a peak, if {@link OutOfMemoryError} occurrs. Peak bytes can be -1.
		 */
		public int getBytes();
		
		public int getPeakBytes();
		
		/**
		 * Returns the number of bytes actually allocated, which the executor adds to its
		 * used-memory counter.
		 */
		public int malloc() throws IOException;
		
	}
	
	public static interface DeallocationJob {		
		/**
		 * Returns the number of bytes released, which the executor subtracts from its used-memory
		 * counter.
		 */
		public int dealloc();
		public int getOccupiedBytes();
	}
		
	public static interface AllocationObserver {
		/**
		 * Summed over all observers to decide whether asking them to free memory could make a job
		 * fit.
		 */
		public int getReleasableMemory(AllocationExecutor executor);
		public void onLowMemory(AllocationExecutor executor);
	}
	
	/**
	 * The callbacks are posted to the main thread, there is no visibility guarantee between the callback and the intention.
	 */
	public static interface AllocationStatusObserver {
		 public void onBecomeIdle(AllocationExecutor ae);
		 public void onBecomeBusy(AllocationExecutor ae);
		 public void onLowMemory(AllocationExecutor ae);
	 }
	
	public boolean execute(AllocationJob process);
	public void execute(DeallocationJob job);
	
	
	/**
	 * Removes all {@link AllocationJob}s, which are currently enqueued but not running.
	 */
	public void removeWaiting();
	public void killActiveProcess();
	/**
	 * Removes all waiting jobs and resets the used memory counter.
	 */
	public void reset();
	public void shutdown(Runnable run);
	public void shutdownNow(Runnable run);
	
	public void registerAllocationObserver(AllocationObserver observer);
	public void unregisterAllocationObserver(AllocationObserver observer);
	
	public void registerAllocationStatusObserver(AllocationStatusObserver observer);
	public void unregisterAllocationStatusObserver(AllocationStatusObserver observer);
	
	public int getTotalMemory();
	public int getUsedMemory();
}
