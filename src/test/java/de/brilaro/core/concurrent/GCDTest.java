/*
 * Tests the futures that GCD.submit returns. A recording callback keeps the progress values, the
 * success text or the throwable in the order they arrive, and each test compares that list with
 * what get answers. Latches hold each job until the test has attached its callback or reached the
 * point it checks, so the order of events is fixed and waits end after at most five seconds.
 */
package de.brilaro.core.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GCDTest {

	/**
	 * Keeps every callback argument in one list, in arrival order. The methods are synchronized so
	 * that appends made on another thread reach the test in order. done opens on success or
	 * failure, never on progress.
	 */
	private static class Recorder<P, V> implements FutureProgressCallback<P, V> {
		final List<Object> events = new ArrayList<Object>();
		final CountDownLatch done = new CountDownLatch(1);

		@Override
		public synchronized void onProgressUpdate(P value) {
			events.add(value);
		}

		@Override
		public synchronized void onSuccess(V result) {
			events.add("success:" + result);
			done.countDown();
		}

		@Override
		public synchronized void onFailure(Throwable t) {
			events.add(t);
			done.countDown();
		}
	}

	@Test
	public void progressAndResultReachCallbacksAddedBeforeAndAfterCompletion() throws Exception {
		final CountDownLatch go = new CountDownLatch(1);
		ListenableProgressFuture<Integer, String> f = GCD.submit("job", new ProgressCallable<Integer, String>() {
			@Override
			public String call() throws Exception {
				// The job waits until the early callback is attached, so its progress value can't
				// be published before anyone listens.
				go.await();
				publishProgress(50);
				return "done";
			}
		});
		Recorder<Integer, String> early = new Recorder<Integer, String>();
		f.addCallback(early);
		go.countDown();
		assertEquals("done", f.get(5, TimeUnit.SECONDS));
		assertTrue(early.done.await(5, TimeUnit.SECONDS));
		// Progress comes at index 0 and success at index 1, so a callback sees progress before the
		// result.
		assertEquals(50, early.events.get(0));
		assertEquals("success:done", early.events.get(1));

		Recorder<Integer, String> late = new Recorder<Integer, String>();
		// The late recorder is read at once without waiting, so addCallback on a finished future
		// must hand over the stored result before it returns; the late recorder gets the success
		// only, with no replayed progress.
		f.addCallback(late);
		assertEquals("success:done", late.events.get(0));
	}

	@Test
	public void failureIsHandedOnUnwrappedAndGetWrapsIt() throws Exception {
		final IllegalStateException boom = new IllegalStateException("boom");
		ListenableFuture<Void> f = GCD.submit("fail", new Callable<Void>() {
			@Override
			public Void call() {
				throw boom;
			}
		});
		Recorder<Object, Object> r = new Recorder<Object, Object>();
		f.addCallback(r);
		try {
			f.get(5, TimeUnit.SECONDS);
			fail();
		} catch (ExecutionException e) {
			// get wraps the thrown exception in an ExecutionException, while the callback below
			// receives the very same object unwrapped.
			assertSame(boom, e.getCause());
		}
		assertTrue(r.done.await(5, TimeUnit.SECONDS));
		assertSame(boom, r.events.get(0));
	}

	@Test
	public void cancelInterruptsTheJobAndReportsCancellation() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch interrupted = new CountDownLatch(1);
		ListenableFuture<Void> f = GCD.submit("sleeper", new Callable<Void>() {
			@Override
			public Void call() {
				started.countDown();
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
					interrupted.countDown();
				}
				return null;
			}
		});
		Recorder<Object, Object> r = new Recorder<Object, Object>();
		f.addCallback(r);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// cancel(true) must interrupt the sleeping job; the latch shows the interrupt reached
		// call, and the recorder then holds a CancellationException as its failure.
		assertTrue(f.cancel(true));
		assertTrue(interrupted.await(5, TimeUnit.SECONDS));
		assertTrue(f.isCancelled());
		assertEquals(CancellationException.class, r.events.get(0).getClass());
		try {
			f.get();
			fail();
		} catch (CancellationException expected) {
		}
	}
}
