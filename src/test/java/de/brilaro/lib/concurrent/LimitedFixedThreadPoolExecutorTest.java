/*
 * Tests the waiting order of LimitedFixedThreadPoolExecutor made with the arguments 1 and 2: its
 * only thread is kept busy while three jobs are queued, and the test records which of them run and
 * in what order.
 */
package de.brilaro.lib.concurrent;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LimitedFixedThreadPoolExecutorTest {

    @Test
    public void newestWaitingJobRunsFirstAndOldestIsDropped() throws Exception {
        LimitedFixedThreadPoolExecutor pool = new LimitedFixedThreadPoolExecutor(1, 2, Executors.defaultThreadFactory());
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        pool.execute(new Runnable() {
            public void run() {
                busy.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        });
        // Waiting until the first job runs makes sure a, b and c all have to queue instead of one
        // of them taking the thread.
        busy.await();
        for (final String job : new String[] { "a", "b", "c" }) {
            pool.execute(new Runnable() {
                public void run() {
                    ran.add(job);
                }
            });
        }
        release.countDown();
        // The queued jobs still run after shutdown; awaitTermination waits for them to finish.
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        // c, the newest, runs first, then b; a, the oldest, is dropped, since only two waiting
        // jobs are kept.
        assertEquals(java.util.Arrays.asList("c", "b"), ran);
    }
}
