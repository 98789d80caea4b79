/*
 * Checks that an AsyncTaskPostCallback delivers onStart, onResult and onFail calls made on another
 * thread to the main looper, where they arrive as onStarted, onResultReceived and onFailed. It
 * also checks that destroy drops a report that is still queued. A second test checks that
 * DeferredCallHandler runs each added runnable once only. Both tests write into the same received
 * list.
 */
package de.brilaro.lib.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.brilaro.lib.utils.DeferredCallHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskPostCallbackTest {

    /**
     * JUnit builds a new instance for each test, so these lists start empty in every test.
     */
    private final List<String> received = new ArrayList<String>();
    private final List<Thread> threads = new ArrayList<Thread>();

    private final AsyncTaskPostCallback<String> callback = new AsyncTaskPostCallback<String>() {
        @Override
        public void onStarted() {
            received.add("started");
        }

        @Override
        public void onResultReceived(String result) {
            // Records the delivering thread so that the test can check that it was the main
            // looper's thread.
            threads.add(Thread.currentThread());
            received.add(result);
        }

        @Override
        public void onFailed(Throwable t) {
            received.add("failed");
        }
    };

    @Test
    public void reportsFromAWorkerArriveOnTheMainThreadUntilDestroyed() throws Exception {
        Thread worker = new Thread() {
            public void run() {
                callback.onStart();
                callback.onResult("purchased");
            }
        };
        worker.start();
        // After join the worker has made both calls; the list is still empty, which shows the
        // calls were queued and not run on the worker.
        worker.join();
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(java.util.Arrays.asList("started", "purchased"), received);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));

        // The failure is queued and then destroy is called before the looper runs; the size stays
        // at 2, so the queued report was dropped.
        callback.onFail(new Exception());
        callback.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, received.size());
    }

    @Test
    public void deferredCallsRunOnceEach() {
        DeferredCallHandler deferred = new DeferredCallHandler();
        for (final String call : new String[] { "first", "second" }) {
            deferred.add(new Runnable() {
                public void run() {
                    received.add(call);
                }
            });
            // execute runs after each add. If "first" ran again on the second execute, the list
            // would be first, first, second.
            deferred.execute();
        }
        assertEquals(java.util.Arrays.asList("first", "second"), received);
    }
}
