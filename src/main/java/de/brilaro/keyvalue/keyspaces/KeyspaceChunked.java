/*
 * Stores key-value data as blocks in a ChunkStore, while a DefaultKeymanager maps each key to an
 * entry whose first payload is the block address and whose second is the written byte count.
 * create must run first. It claims the storage directory in a JVM-wide map, builds both stores
 * with their own flushing turned off, and hands flushing to a FlushHelper that calls
 * persistenceFlush. Each MyTx pairs a key-map transaction with a chunk transaction under the
 * instance lock, and commit frees the blocks of overwritten keys before committing both. destroy
 * and crashDown release the directory claim.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.ChunkStore;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.DefaultKeymanager;
import de.brilaro.keyvalue.internal.FlushHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A keyspace implementation which uses allocated chunks to store its data. It combines a
 * {@link DefaultKeymanager}, which maps each key to an entry holding the block address and the
 * written size, with a {@link ChunkStore}, which holds the data in fixed size blocks.
 * Only one instance may be created per storage directory.
 */
public class KeyspaceChunked extends AbsKeyspace {
	private File mBaseFolder;
	private DefaultKeymanager mKeymanager;
	private Map<String, String> mProperties;
	/**
	 * Shared by all instances in the JVM and keyed by absolute storage path, with unused values;
	 * an entry present means a live instance already owns that directory.
	 */
	private static final Map<String, Void> sCheckMap = Collections
			.synchronizedMap(new HashMap<String, Void>());
	private ChunkStore mDataStore;
	/**
	 * Set by destroy or crashDown; makes later destroy calls, including the one from finalize,
	 * return at once.
	 */
	private boolean mDestroyed;
	private FlushHelper mFlushHelper;

	@Override
	public void create(IKeyspacePool pool, Map<String, String> properties) throws Exception {
		super.create(pool, properties);
		mProperties = properties;
		KeyspacePropertiesBuilder h = new KeyspacePropertiesBuilder(properties);

		byte adt = h.getADTHint();

		mBaseFolder = h.getStorageDirectory();
		if (sCheckMap.containsKey(mBaseFolder.getAbsolutePath())) {
			throw new IllegalStateException(
					"you are not allowed to create another instance on " + mBaseFolder);
		}
		// The claim stays until destroy or crashDown removes this exact absolute path.
		sCheckMap.put(mBaseFolder.getAbsolutePath(), null);
		if (!Filesystem.getInstance().mkDirs(mBaseFolder)) {
			throw new IOException("the directory is not available " + mBaseFolder);
		}

		mKeymanager = new DefaultKeymanager(mBaseFolder, adt);
		int prealloc = h.getBlocksMax();
		int chunksize = h.getBlocksSize();
		int blocksprealloc = h.getBlocksPrealloc();

		// A block size of zero or less is rejected before the chunk store is built; the other two
		// block counts are passed on unchecked.
		if (chunksize <= 0) {
			throw new IllegalArgumentException("no valid chunksize specified");
		}

		mDataStore = create(mBaseFolder, prealloc, chunksize, blocksprealloc);
		// Neither store flushes on its own, so persistence happens only when mFlushHelper calls
		// persistenceFlush, which flushes data and keys together.
		mDataStore.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
		mKeymanager.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);

		mFlushHelper = new FlushHelper(getName(), new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				persistenceFlush();
				return null;
			}
		});

		mFlushHelper.setFlushMode(h.getCommitMode());
	}

	@Override
	public synchronized void persistenceFlush() throws Exception {
		// Synchronized on the instance, the same lock that transaction reads, writes, commits and
		// rollbacks take, so no flush runs in the middle of one; data blocks go before key
		// entries.
		mDataStore.persistenceFlush();
		mKeymanager.persistenceFlush();
	}

	/**
	 * Override when you want use a custom implementation which necessarily have to inhert from this
	 * class.
	 */
	protected ChunkStore create(File basedir, int prealloc, int chunksize, int blocksprealloc)
			throws IOException {
		// Called from create after mBaseFolder has been set, which is the folder given to the
		// chunk store.
		return new ChunkStore(mBaseFolder, prealloc, chunksize, blocksprealloc);
	}

	public IKeyspaceTransaction transactionStart() throws Exception {
		// Each call opens fresh transactions on both stores; the caller must end it with commit or
		// rollback, because MyTx.finalize throws otherwise.
		return new MyTx();
	}

	public synchronized void destroy() throws Exception {
		if (mDestroyed) {
			return;
		}
		// The flush helper is stopped first, then one last flush writes pending state before both
		// stores are destroyed and the directory claim is dropped.
		mFlushHelper.destroy();
		persistenceFlush();
		mKeymanager.destroy();
		mDataStore.destroy();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
		mDestroyed = true;
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	@Override
	public String getName() {
		return mProperties.get("KEYSPACE_NAME");
	}

	private long getDAddress(DATEntry d) {
		// Payload0 holds the block address and payload1 the written size, matching the order
		// createD passes them to createEntry.
		return d.getPayload0();
	}

	private long getDSize(DATEntry d) {
		return d.getPayload1();
	}

	@Override
	public void crashDown() throws Exception {
		System.out.println("crashdown");
		// Unlike destroy, nothing is flushed; marking destroyed first makes any later destroy
		// return without flushing either.
		mDestroyed = true;
		mKeymanager.crashDown();
		mDataStore.crashDown();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
	}

	private void log(String str) {
		System.err.println(getClass().getName() + ": " + str);
	}

	@Override
	public synchronized boolean scrub(boolean fix) throws Exception {
		// Scrubbing only logs inconsistencies and changes no data here; the fix flag reaches only
		// super.scrub.
		if (!isScrubbingEnabled()) {
			return true;
		}
		log("scrubbing...");
		// check that all entries which are visible from the ADT are referencing an active block

		int allocatedBlocks = mDataStore.getDebugStore().getDebugAllocatedBlocks();
		List<Integer> freedBlocks = mDataStore.getDebugStore().getDebugFreeBlocks();
		List<Integer> markedBlocks = mDataStore.getDebugStore().getDebugFreeBlocksMarked();
		// Example: 10 allocated blocks, 2 free and 1 marked free leave 7 active blocks, which
		// should equal the number of key entries since each entry owns one block.
		int stillAllocatedBlocks = allocatedBlocks - freedBlocks.size() - markedBlocks.size();
		List<DATEntry> entries = mKeymanager.getAllValues();

		if (entries.size() != stillAllocatedBlocks) {
			log("having entries " + entries.size() + " but active blocks are "
					+ stillAllocatedBlocks);
		}

		for (DATEntry d : entries) {
			int address = (int) getDAddress(d); // todo long -> int
			getDSize(d);

			if (address < 0 || address >= allocatedBlocks) {
				log("entry is referencing to a block address which is outside of the allocated area: "
						+ address + " >= " + allocatedBlocks);
			}

			if (freedBlocks.contains(address)) {
				log("entry is referencing to a freed block " + address);
			}

			if (markedBlocks.contains(address)) {
				log("entry is referencing to a block marked as free " + address);
			}

		}

		log("scrub complete");
		return super.scrub(fix);
	}

	/**
	 * Holds one transaction on the key map and one on the chunk store; every view goes through
	 * mKeyTx, so uncommitted writes are visible to this transaction.
	 */
	private class MyTx implements IKeyspaceTransaction {

		private final TransactionableMap<IKey, DATEntry> mKeyTx;
		private final ChunkStore.ChunkTransaction mDataTx;
		private boolean mComplete;
		/**
		 * Every key written in this transaction, duplicates included; commit uses it to find and
		 * free the block each key held before.
		 */
		private LinkedList<IKey> mOverwritten;

		public MyTx() throws IOException {
			mKeyTx = mKeymanager.transactionStart();
			mDataTx = mDataStore.transactionStart();
			notifyTransactionStart(this);
		}

		public <Type> Type read(IKey key, ICustomTransactionStage<IReadContext, Type> func)
				throws Exception {
			synchronized (KeyspaceChunked.this) {
				// provideKey lets keys returned by list() be passed back without conversion.
				DATEntry d = mKeyTx.get(provideKey(key));
				if (d == null) {
					return null;
				}

				int blockno = (int) getDAddress(d);
				Type ret;
				// The block is opened at its stored size; close in the finally block releases it
				// even when func throws.
				IReadContext ctx = mDataTx.read(blockno, (int) KeyspaceChunked.this.getDSize(d));
				try {
					ret = func.process(ctx);
					notifyTransactionRead(this, key, getDSize(d));
				} finally {
					mDataTx.close(blockno, ctx);
				}
				return ret;
			}
		}

		private DATEntry createD(IKey key, long address, long size) {
			return mKeymanager.createEntry(key, false, address, size);
		}

		/**
		 * Only the exact LocalKey class is unwrapped; any other key is converted through the key
		 * manager.
		 */
		private IKey provideKey(IKey ikey) {
			if (ikey.getClass() == LocalKey.class) {
				return ((LocalKey) ikey).getKey();
			} else {
				return mKeymanager.createKey(ikey, true);
			}
		}

		public void write(IKey key, ICustomTransactionStage<IWriteContext, Void> func)
				throws Exception {
			synchronized (KeyspaceChunked.this) {
				IKey ikey = provideKey(key);

				DATEntry d = mKeyTx.get(ikey);
				if (mOverwritten == null) {
					mOverwritten = new LinkedList<IKey>();
				}
				mOverwritten.add(ikey);
				int oldaddress;
				long oldsize;
				// A new key has no block to replace, so -1 is passed as the old address and 0 is
				// reported as the old size.
				if (d == null) {
					oldaddress = -1;
					oldsize = 0;
				} else {
					oldaddress = (int) getDAddress(d);
					oldsize = getDSize(d);
				}

				ChunkStore.XWriteContext ctx = mDataTx.write(oldaddress);

				try {
					func.process(ctx);
				} finally {
					mDataTx.close(oldaddress, ctx);
				}

				// The entry gets the address and byte count the write context reports; the block
				// committed before stays allocated until commit frees it through mOverwritten, so
				// a rollback keeps the old data.
				d = createD(key, ctx.getNewAddress(), ctx.getWrittenBytes());
				mKeyTx.put(ikey, d);
				notifyTransactionWritten(this, key, oldsize, getDSize(d));
			}
		}

		@Override
		public boolean exists(IKey key) throws Exception {

			// Called without the instance lock, and the listener is notified before the lookup.
			notifyTransactionExists(this, key);
			return mKeyTx.containsKey(provideKey(key));
		}

		@Override
		public long size(IKey key) throws Exception {
			DATEntry d = mKeyTx.get(provideKey(key));
			if (d == null) {
				return 0;
			}
			return getDSize(d);
		}

		@Override
		public void delete(IKey key) throws Exception {
			IKey ikey = provideKey(key);
			DATEntry d = mKeyTx.get(ikey);
			// Deleting an absent key is a no-op and sends no notification; otherwise the entry is
			// removed and its block freed inside this transaction.
			if (d == null) {
				return;
			}
			mKeyTx.remove(ikey);
			mDataTx.delete((int) getDAddress(d));
			notifyTransactionDeleted(this, key, getDSize(d));
		}

		@Override
		public Iterator<IKey> iterator() {
			try {
				return list();
			} catch (Throwable th) {
				throw new RuntimeException(th);
			}
		}

		@Override
		public void clear() throws Exception {
			mKeyTx.clear();
			mDataTx.clear();
		}

		@Override
		public void rollback() throws Exception {
			// Either completion ends the transaction, so a second commit or rollback throws here.
			if (mComplete) {
				throw new IllegalStateException("the transaction already completed.");
			}

			synchronized (KeyspaceChunked.this) {
				mKeyTx.rollbackTransaction();
				mDataTx.rollback();
				mComplete = true;
				try {
					// Listener failures are printed, not thrown, so the transaction still counts
					// as complete.
					notifyTransactionRolledBack(this);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}

		@Override
		public void commit() throws Exception {
			if (mComplete) {
				throw new IllegalStateException("the transaction already completed.");
			}

			synchronized (KeyspaceChunked.this) {

				// delete the previous stored data, because we have to overwrite it
				if (mOverwritten != null) {
					while (mOverwritten.size() > 0) {
						IKey key = mOverwritten.remove();
						// This reads the key manager's backed map, not this transaction's view, so
						// the address is the one held before this transaction; a key first written
						// here has none and is skipped. Example: a key moved from block 5 to block
						// 9 frees block 5, then the commit makes 9 visible.
						DATEntry d = (DATEntry) mKeymanager.getBackedMap().get(key);
						if (d == null) {
							continue;
						}
						int oldaddress = (int) getDAddress(d);
						mDataTx.delete(oldaddress);
					}
				}

				mKeyTx.commitTransaction();
				mDataTx.commit();
				mComplete = true;
				try {
					notifyTransactionCommitted(this);
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
			// Runs after the lock is released, once both stores have committed.
			mFlushHelper.dataChanged();
		}

		protected void finalize() throws Throwable {
			super.finalize();
			// A transaction that is garbage collected without commit or rollback throws from
			// finalize.
			if (!mComplete) {
				throw new IllegalStateException(
						"finalizing on illegal transaction. You have to either commit or rollback a transaction.");
			}
		}

		@Override
		public Iterator<IKey> list() throws Throwable {
			return new Iterator<IKey>() {
				private Iterator<IKey> it = mKeyTx.keySet().iterator();
				private IKey current;

				@Override
				public boolean hasNext() {
					return it.hasNext();
				}

				@Override
				public IKey next() {
					current = it.next();
					// ADT type 0: keys are returned as stored
					if (mKeymanager.getADType() == 0) {
						return current;
					}
					// For other types the stored key is wrapped in a LocalKey, so provideKey hands
					// it back unchanged instead of creating a key again.
					return new LocalKey(current);
				}

				@Override
				public void remove() {
					// Removes the last returned key's entry and frees its block within the
					// transaction; unlike delete, no listener is notified.
					try {
						DATEntry d = mKeyTx.get(current);
						mKeyTx.remove(current);
						if (d == null) {
							return;
						}
						mDataTx.delete((int) getDAddress(d));
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
		}

	}

	/**
	 * Wraps a key that already came from the key manager; getData delegates to it and getKey
	 * exposes it for provideKey.
	 */
	public static final class LocalKey implements IKey, Serializable {
		private static final long serialVersionUID = -3212068701722783098L;
		private final IKey k;

		public LocalKey(IKey k) {
			this.k = k;
		}

		@Override
		public byte[] getData() {
			return k.getData();
		}

		public IKey getKey() {
			return k;
		}
	}
}
