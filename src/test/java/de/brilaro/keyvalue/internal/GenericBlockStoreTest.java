/*
 * Checks that the two block stores, set up with 16-byte blocks and at most 8 of them, still take a
 * small value after a write that ran out of blocks. Also checks that a write stream closed on one
 * thread keeps its data when another thread takes the store for an inode operation meanwhile. The
 * threaded case steers the order of events by holding monitors itself. It polls the thread MXBean
 * to see which lock a thread is blocked on, so it never relies on sleeps alone.
 */
package de.brilaro.keyvalue.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericBlockStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 16-byte blocks, at most 8 of them. */
	private static BlockManager.BlockConfiguration smallStore() {
		BlockManager.BlockConfiguration config = new BlockManager.BlockConfiguration();
		// Eight blocks of 16 bytes hold 128 bytes in all, so a 16 * 9 = 144-byte value cannot fit
		// whatever the inode can address.
		config.blockSize = 16;
		config.maxBlocks = 8;
		return config;
	}

	/**
	 * Passes only if the write or the close throws IOException; close sits inside the try so that
	 * a failure reported at either step counts.
	 */
	private static void assertWriteFails(OutputStream out, byte[] value) {
		try {
			out.write(value);
			out.close();
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void simpleStoreStaysUsableAfterAFailedWrite() throws Exception {
		GenericBlockStoreSimple store = new GenericBlockStoreSimple(tmp.newFolder(), smallStore());
		int idx = store.create();
		assertWriteFails(store.write(idx).getAsOutputStream(), new byte[16 * 128]); // more blocks than an inode addresses
		assertWriteFails(store.write(idx).getAsOutputStream(), new byte[16 * 9]); // more blocks than the store has

		// The same inode is written again after both refused writes, and reading back 1, 2, 3
		// shows those failures left it usable.
		OutputStream out = store.write(idx).getAsOutputStream();
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		InputStream in = store.read(idx).getAsInputStream();
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		in.close();
		store.destroy();
	}

	@Test
	public void transactionStoreFreesTheBlocksOfAFailedWrite() throws Exception {
		GenericBlockStore store = new GenericBlockStore(tmp.newFolder(), smallStore());
		GenericBlockStore.BlockTransaction tx = store.transactionStart();
		GenericBlockStore.INodeWriteContext wc = tx.write(tx.create());
		assertWriteFails(wc.getAsOutputStream(), new byte[16 * 9]); // more blocks than the store has
		// The context is closed and the transaction rolled back first. The 3-byte write needs one
		// block, so it can only succeed if the failed 9-block attempt gave back any of the 8
		// blocks it may have taken.
		wc.close();
		tx.rollback();

		tx = store.transactionStart();
		int idx = tx.create();
		wc = tx.write(idx);
		OutputStream out = wc.getAsOutputStream();
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		wc.close();
		tx.commit();
		// The read runs in a fresh transaction after commit, so the bytes must come from committed
		// state.
		GenericBlockStore.INodeReadContext rc = store.transactionStart().read(idx);
		InputStream in = rc.getAsInputStream();
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		in.close();
		rc.close();
		store.destroy();
	}

	/**
	 * Compares identity hash codes because LockInfo holds no reference to the object. A thread
	 * that has ended gives a null ThreadInfo and counts as not waiting.
	 */
	private static boolean waitsFor(Thread thread, Object lock) {
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
		LockInfo waitsOn = info == null ? null : info.getLockInfo();
		return waitsOn != null && waitsOn.getIdentityHashCode() == System.identityHashCode(lock);
	}

	/** An inode operation of another thread while a closing write stream waits to store its inode leaves that inode as written. */
	@Test
	public void simpleStoreKeepsTheInodeOfAStreamClosedDuringAnotherInodeOperation() throws Exception {
		final GenericBlockStoreSimple store = new GenericBlockStoreSimple(tmp.newFolder(), smallStore());
		int idx = store.create();
		final OutputStream out = store.write(idx).getAsOutputStream();
		out.write(new byte[] { 1, 2, 3 });
		Thread closer = new Thread(() -> {
			try {
				out.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		synchronized (store.getDebugStore()) { // the inode file: the closer stops right before it stores its inode
			closer.start();
			// Only once the closer is blocked on the monitor held here is it certain to be inside
			// close, between writing data and storing its inode.
			while (!waitsFor(closer, store.getDebugStore())) {
				Thread.sleep(1);
			}
			// The probe just enters and leaves the store's monitor. If it finishes, the store is
			// free while the closer is stuck; if it blocks, another operation cannot slip in and
			// the test has nothing to provoke.
			Thread probe = new Thread(() -> {
				synchronized (store) {
				}
			});
			probe.start();
			while (probe.isAlive() && !waitsFor(probe, store)) {
				Thread.sleep(1);
			}
			if (!probe.isAlive()) {
				store.create(); // the store is free to take, so another inode operation runs now
			}
		}
		// Leaving the synchronized block lets the closer go on, and join waits until it has stored
		// its inode before the read checks it.
		closer.join();
		InputStream in = store.read(idx).getAsInputStream();
		assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		in.close();
		store.destroy();
	}
}
