/*
 * Tests KeyspacePool with keyspaces declared through KeyspacePoolManager in temporary folders.
 * open() loads the manager's stored configuration, then adds and saves a "texts" keyspace of the
 * persistent or transient class only if none exists yet, so a second open on the same folder
 * reuses it. Typed wrappers over pool.keyspace(...) carry the operations, and the tests wait on
 * the returned futures with get(). Each wrapper is destroyed before its pool. Further tests cover
 * a read-only keyspace built from a key list and a data callback, a configuration update, a value
 * written in pieces, and a failing batch transaction.
 */
package de.brilaro.keyvalue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.brilaro.core.lang.Callable;
import de.brilaro.core.lang.RefInt;
import de.brilaro.keyvalue.internal.TypedKeyspaceData;
import de.brilaro.keyvalue.internal.TypedKeyspaceString;
import de.brilaro.keyvalue.keyspaces.KeyspaceReadonly;
import de.brilaro.keyvalue.keyspaces.TypedKeyspaceDirect;

public class KeyspacePoolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KeyspacePool open(File dir, boolean persistent) throws Exception {
		KeyspacePoolManager manager = new KeyspacePoolManager(dir, "pool");
		manager.load();
		// The check keeps a reopen from declaring the keyspace a second time.
		if (!manager.exists("texts")) {
			KeyspacePropertiesBuilder b = manager.createBuilder().setId("texts").setStorageDirectory(new File(dir, "texts"));
			manager.addKeyspace(persistent ? b.setKeyspaceClassPersistent() : b.setKeyspaceClassTransient());
			// Saving stores the declaration, so a later open on this folder loads it.
			manager.save();
		}
		return new KeyspacePool(manager);
	}

	@Test
	public void persistentKeyspaceKeepsValuesAcrossReopen() throws Exception {
		File dir = tmp.newFolder();
		KeyspacePool pool = open(dir, true);
		TypedKeyspaceString texts = new TypedKeyspaceString(pool.keyspace("texts").get());
		texts.put(new KString("greeting"), "hello").get();
		texts.put(new KString("other"), "world").get();
		assertEquals("hello", texts.get(new KString("greeting")).get());
		// A missing key yields the given default instead of a stored value.
		assertEquals("fallback", texts.get(new KString("missing"), "fallback").get());
		texts.destroy();
		// The reopen below reads both values back, which relies on this close having completed
		// before destroy.
		pool.close().get();
		pool.destroy();

		pool = open(dir, true);
		texts = new TypedKeyspaceString(pool.keyspace("texts").get());
		assertEquals("hello", texts.get(new KString("greeting")).get());
		assertEquals("world", texts.get(new KString("other")).get());
		texts.destroy();
		pool.close().get();
		pool.destroy();
	}

	@Test
	public void overwriteAndDeleteAreSeenByLaterReads() throws Exception {
		KeyspacePool pool = open(tmp.newFolder(), false);
		TypedKeyspaceString texts = new TypedKeyspaceString(pool.keyspace("texts").get());
		KString key = new KString("k");
		texts.put(key, "first").get();
		// The second put replaces the first, so only "second" is read back.
		texts.put(key, "second").get();
		assertEquals("second", texts.get(key).get());
		assertTrue(texts.exists(key).get());
		texts.delete(key).get();
		assertFalse(texts.exists(key).get());
		// After delete, get falls back to the given default.
		assertEquals("gone", texts.get(key, "gone").get());
		texts.destroy();
		pool.destroy();
	}

	@Test
	public void readonlyKeyspaceReturnsExactlyTheStoredEntry() throws Exception {
		File dir = tmp.newFolder();
		File store = new File(dir, "ro.bin");
		// Builds the store file from keys "a" and "b". The callback returns each key's value and
		// sets len to its byte count, which is 10 for "value of a".
		KeyspaceReadonly.create(store, new ArrayList<byte[]>(Arrays.asList("a".getBytes(), "b".getBytes())), new BinarySearch.DataCallback() {
			@Override
			public byte[] getData(byte[] key, RefInt len) {
				byte[] value = ("value of " + new String(key)).getBytes();
				len.set(value.length);
				return value;
			}
		});
		KeyspacePoolManager manager = new KeyspacePoolManager(dir, "pool");
		manager.load();
		// The read-only keyspace points at one file through setStorageFile, not at a folder, and
		// this declaration is not saved.
		manager.addKeyspace(manager.createBuilder().setId("ro").setStorageFile(store).setKeyspaceClass(KeyspaceReadonly.class));
		KeyspacePool pool = new KeyspacePool(manager);
		IKeyspace keyspace = pool.keyspace("ro").get();
		TypedKeyspaceData ro = new TypedKeyspaceData(keyspace);
		assertArrayEquals("value of a".getBytes(), ro.get(new KString("a")).get());
		assertArrayEquals("value of b".getBytes(), ro.get(new KString("b")).get());

		ByteBuffer buffer = ByteBuffer.allocate(64);
		// A raw read transaction reads from offset 0 up to the buffer's capacity of 64. The
		// buffer's position afterwards is the byte count, 10 for "value of b", which trims the
		// array for the compare.
		int read = keyspace.transactionStart().read(new KString("b"), new ICustomTransactionStage<IReadContext, Integer>() {
			@Override
			public Integer process(IReadContext context) throws Exception {
				context.read(0, buffer, 0, buffer.capacity());
				return buffer.position();
			}
		});
		assertArrayEquals("value of b".getBytes(), Arrays.copyOf(buffer.array(), read));
		ro.destroy();
		pool.destroy();
	}

	@Test
	public void configurationChangeKeepsTheValuesOfTheKeyspace() throws Exception {
		KeyspacePool pool = open(tmp.newFolder(), true);
		TypedKeyspaceString texts = new TypedKeyspaceString(pool.keyspace("texts").get());
		texts.put(new KString("greeting"), "hello").get();
		texts.destroy();

		// Works on a copy of the current settings, which the builder below changes in place;
		// updateKeyspace returning true means the change was applied.
		Map<String, String> config = new HashMap<String, String>(pool.getManager().getKeyspace("texts"));
		new KeyspacePropertiesBuilder(config).setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_IMMEDIATE);
		assertTrue(pool.getManager().updateKeyspace(config));

		// The keyspace fetched after the update still holds the value written before it.
		texts = new TypedKeyspaceString(pool.keyspace("texts").get());
		assertEquals("hello", texts.get(new KString("greeting")).get());
		texts.destroy();
		pool.close().get();
		pool.destroy();
	}

	@Test
	public void valueWrittenInPiecesIsStoredWholeAndReplacedByTheNextWrite() throws Exception {
		KeyspacePool pool = open(tmp.newFolder(), false);
		TypedKeyspaceDirect direct = new TypedKeyspaceDirect(pool.keyspace("texts").get());
		KString key = new KString("k");
		direct.putX(key, new ICustomTransactionStage<IWriteContext, Void>() {
			@Override
			public Void process(IWriteContext context) throws Exception {
				// Writes 1,2 at offset 0 and 3,4,5 at offset 2, so the stored value is the five
				// bytes 1 to 5.
				context.write(0, ByteBuffer.wrap(new byte[] { 1, 2 }), 0, 2);
				context.write(2, ByteBuffer.wrap(new byte[] { 3, 4, 5 }), 0, 3);
				return null;
			}
		});
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, direct.getBytes(key, null));
		// A one-byte write replaces the whole value: the result is {9}, not {9,2,3,4,5}.
		direct.write(key, ByteBuffer.wrap(new byte[] { 9 }));
		assertArrayEquals(new byte[] { 9 }, direct.getBytes(key, null));
		pool.destroy();
	}

	@Test
	public void failedBatchTransactionIsReportedAndRolledBack() throws Exception {
		KeyspacePool pool = open(tmp.newFolder(), false);
		TypedKeyspaceDirect direct = new TypedKeyspaceDirect(pool.keyspace("texts").get());
		final KString key = new KString("k");
		try {
			// The batch puts a value, then throws. The IOException comes back as a
			// RuntimeException two causes down.
			direct.performTransaction(new Callable<Void, TypedKeyspaceDirect.DirectTransaction>() {
				@Override
				public Void call(TypedKeyspaceDirect.DirectTransaction tx) throws Exception {
					tx.putString(key, "lost");
					throw new IOException("disk full");
				}
			});
			fail("the failed batch was reported as done");
		} catch (RuntimeException e) {
			assertEquals("disk full", e.getCause().getCause().getMessage());
		}
		// The put made inside the failed batch is rolled back, so the key does not exist.
		assertFalse(direct.exists(key));
		pool.destroy();
	}
}
