package de.brilaro.lib.concurrent;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed thread pool whose queue is worked off newest first (LIFO) and holds at most
 * <code>limit</code> waiting jobs; when it is full, the oldest waiting job is dropped.
 */
public class LimitedFixedThreadPoolExecutor extends ThreadPoolExecutor {

    public LimitedFixedThreadPoolExecutor(int threads, int limit, ThreadFactory threadFactory) {
        // Core and maximum size are equal, so the pool stays at "threads" threads and the
        // keep-alive never applies. offer never refuses, so a full queue never reaches the
        // rejection handler.
        super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LimitedLifoQueue(limit), threadFactory);
    }

    private static class LimitedLifoQueue extends LinkedBlockingDeque<Runnable> {
        private static final long serialVersionUID = 1L;
        private final int mLimit;

        LimitedLifoQueue(int limit) {
            mLimit = limit;
        }

        @Override
        public synchronized boolean offer(Runnable r) {
            // limit must be at least 1. Jobs evicted here are dropped without running and without
            // notice.
            while (size() >= mLimit) {
                pollLast();
            }
            // take reads from the head, so the newest job runs first; eviction from the tail drops
            // the oldest. Synchronized so that two submitters don't both evict for the same free
            // slot.
            return offerFirst(r);
        }
    }
}
