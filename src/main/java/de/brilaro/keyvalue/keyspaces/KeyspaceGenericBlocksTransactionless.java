/*
 * Stores each key's value in one block of a block store and keeps a key map of DAT entries:
 * payload0 holds the block address and byte size, and payload1 holds a CRC32 that every read
 * checks. create claims the storage directory for this process, then writes an "open.flag" file.
 * If that file is already there, it scrubs first, because unflushed state was left behind.
 * transactionStart returns this instance itself, so every transaction works directly on the live
 * maps. commit only notifies listeners and signals a FlushHelper, which calls persistenceFlush
 * according to the commit mode; persistenceFlush writes both stores and then removes the flag.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.files.Filesystem;
import std.Lang;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.BlockManager;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.DefaultKeymanager;
import de.brilaro.keyvalue.internal.FlushHelper;
import de.brilaro.keyvalue.internal.GenericBlockStoreSimple;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * This keyspace is basically just a key/data storage without any transaction nor undo logging. Since there is no
 * undo logging you must not crash down at anytime otherwise you will probably corrupt your data.
 */
public class KeyspaceGenericBlocksTransactionless extends AbsKeyspace implements IKeyspaceTransaction
{
	private static final boolean DEBUG = true;
	/**
	 * Absolute storage paths held by live instances in this JVM; create adds one, and only destroy
	 * or crashDown remove it. The Void values are never read, so the map works as a set.
	 */
	private static final Map<String, Void> sCheckMap = Collections
			.synchronizedMap(new HashMap<String, Void>());
	private GenericBlockStoreSimple mDataStore;
	private DefaultKeymanager mKeymanager;
	private File mBaseFolder;
	/**
	 * True from the first transactionStart after a flush until persistenceFlush, so the flag file
	 * is not created again for every transaction.
	 */
	private boolean mDirty;
	private File mDirtyFlag;
	private FlushHelper mFlushHelper;
	private boolean mDestroyed;
	private Map<String, String> mProperties;

	@Override
	public void create(IKeyspacePool pool, Map<String, String> data) throws Exception
	{
		super.create(pool, data);

		mProperties = data;
		KeyspacePropertiesBuilder b = new KeyspacePropertiesBuilder(data);

		byte adtHint = b.getADTHint();
		mBaseFolder = b.getStorageDirectory();
		// A second instance on the same absolute path fails here until the first has been
		// destroyed or crashed down.
		if (sCheckMap.containsKey(mBaseFolder.getAbsolutePath()))
			throw new IllegalStateException("you are not allowed to create another instance on " + mBaseFolder);
		sCheckMap.put(mBaseFolder.getAbsolutePath(), null);

		if (!Filesystem.getInstance().mkDirs(mBaseFolder))
			throw new IOException("the directory is not available " + mBaseFolder);

		mDirtyFlag = new File(b.getStorageDirectory(), "open.flag");

		int blocksMax = b.getBlocksMax();
		int blocksSize = b.getBlocksSize();
		int blocksPrealloc = b.getBlocksPrealloc();

		// Only the block size is checked; the max and preallocation counts go to the
		// BlockConfiguration unchecked.
		if (blocksSize <= 0)
		{
			throw new IllegalArgumentException(
					"no valid chunksize specified");
		}

		mKeymanager = new DefaultKeymanager(mBaseFolder, adtHint);

		BlockManager.BlockConfiguration config = new BlockManager.BlockConfiguration();
		config.expandBlocks = blocksPrealloc;
		config.blockSize = blocksSize;
		config.maxBlocks = blocksMax;
		mDataStore = new GenericBlockStoreSimple(mBaseFolder, config);

		// do not use any forced refresh logic but let us use the initially given behavior
		mDataStore.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
		mKeymanager.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);

		// A flag left by an earlier run means the last flush never completed; scrubbing runs
		// before the new flag is written.
		if (mDirtyFlag.exists())
		{
			log("WARNING: keyspace has dirty flag");
			scrub(true); // do always scrub on dirty keyspaces!
		}

		mDirtyFlag.createNewFile();

		// The callback lets FlushHelper decide when commits lead to persistenceFlush.
		mFlushHelper = new FlushHelper(b.getId(), new Callable<Void>()
		{

			@Override
			public Void call() throws Exception
			{

				persistenceFlush();

				return null;
			}
		});
		// This must come after mFlushHelper is assigned, since setCommitMode dereferences it.
		setCommitMode(b.getCommitMode());
	}

	public void setCommitMode(de.brilaro.keyvalue.KeyspacePropertiesBuilder.FlushMode commitMode)
	{
		mFlushHelper.setFlushMode(commitMode);
	}

	/**
	 * createD packs payload0 with Lang.asLong(address, size); the address is read here as its
	 * first int and the size by getDSize as its second.
	 */
	private int getDAddress(DATEntry dat)
	{
		return Lang.asFirstInt(dat.getPayload0());
	}

	private int getDSize(DATEntry dat)
	{
		return Lang.asSecondInt(dat.getPayload0());
	}

	/**
	 * The CRC32 sits in the first int of payload1; createD writes 0 as the second.
	 */
	private int getCRC32(DATEntry dat)
	{
		return Lang.asFirstInt(dat.getPayload1());
	}

	/**
	 * Wraps a key-manager key that the iterator hands out when the ADT type is not 0, so that
	 * provideKey can pass it back without calling createKey again.
	 */
	public static final class LocalKey implements IKey, Serializable
	{
		private static final long serialVersionUID = -3212068701722783098L;
		private final IKey key;

		public LocalKey(IKey key)
		{
			this.key = key;
		}

		@Override
		public byte[] getData()
		{
			return key.getData();
		}

		public IKey getKey()
		{
			return key;
		}
	}

	@Override
	public synchronized Iterator<IKey> iterator()
	{
		return new Iterator<IKey>()
		{
			private Iterator<IKey> it = mKeymanager.getBackedMap().keySet().iterator();
			private IKey current;

			@Override
			public boolean hasNext()
			{
				return it.hasNext();
			}

			@Override
			public IKey next()
			{
				// ADT type 0 returns the stored key object as is; any other type wraps it.
				current = it.next();
				if (mKeymanager.getADType() == 0)
					return current;
				return new LocalKey(current);
			}

			@Override
			public void remove()
			{
				if (current == null)
					throw new IllegalStateException("you are before the first entry");
				try
				{
					// The key entry is dropped first, then its block is freed and the key manager
					// is invalidated; a key that is already gone leaves the store untouched.
					DATEntry dat = mKeymanager.getBackedMap().remove(current);
					if (dat == null)
						return;
					mDataStore.delete(getDAddress(dat));
					mKeymanager.invalidate();
				}
				catch (Exception e)
				{
					throw new RuntimeException(e);
				}
			}
		};
	}

	@Override
	public synchronized <Type> Type read(IKey key, ICustomTransactionStage<IReadContext, Type> stage) throws Exception
	{
		IKey mapKey = provideKey(key);

		DATEntry dat = mKeymanager.getBackedMap().get(mapKey);
		if (dat == null)
			return null;
		int daddr = getDAddress(dat);
		long dsize = getDSize(dat);
		// The stage consumes the block before the CRC is compared, so a mismatch throws only after
		// the stage has run, and its result is dropped.
		GenericBlockStoreSimple.IReadContextCRC32 rc = mDataStore.read(daddr);
		Type result = stage.process(rc);
		if (getCRC32(dat) != rc.getCRC32())
			throw new IOException(
					"crc32 does not match returned data. Usually this happens if key data is not in sync with data. Do a scrub to repair.");
		// The size reported to listeners comes from the entry, not from what the stage actually
		// read.
		notifyTransactionRead(this, key, dsize);
		return result;
	}

	private DATEntry createD(IKey key, int address, int size, int crc32)
	{
		return mKeymanager.createEntry(key, false, Lang.asLong(address, size), Lang.asLong(crc32, 0));
	}

	@Override
	public synchronized void write(IKey key, ICustomTransactionStage<IWriteContext, Void> writeStage)
			throws Exception
	{
		IKey mapKey = provideKey(key);
		// free marks a block created by this call; only such a block is released if the stage
		// fails, while an existing block was written in place and is kept.
		boolean free = false;
		int daddr;
		long dsizePrev = 0;
		DATEntry dat = mKeymanager.getBackedMap().get(mapKey);
		if (dat == null)
		{
			free = true;
			daddr = mDataStore.create();
		}
		else
		{
			daddr = getDAddress(dat);
			dsizePrev = getDSize(dat);
		}
		try
		{
			GenericBlockStoreSimple.IWriteContextWritten wc = mDataStore.write(daddr);// let me know how much data we consumed

			writeStage.process(wc);
			// The new entry records the bytes and CRC from this write, replacing the earlier size
			// and CRC for the reused address.
			dat = createD(key, daddr, wc.getWrittenBytes(), wc.getCRC32());
			mKeymanager.getBackedMap().put(mapKey, dat);
			mKeymanager.invalidate();
			notifyTransactionWritten(this, key, dsizePrev, getDSize(dat));

		}
		catch (Exception e)
		{
			if (free)
				mDataStore.delete(daddr);
			throw e;
		}
	}

	private IKey provideKey(IKey key)
	{
		// LocalKey is final, so this exact class check catches every LocalKey; any other key goes
		// through createKey.
		if (key.getClass() == LocalKey.class)
		{
			return ((LocalKey) key).getKey();
		}
		return mKeymanager.createKey(key, true);

	}

	@Override
	public synchronized boolean exists(IKey key) throws Exception
	{
		key = provideKey(key);

		return mKeymanager.getBackedMap().containsKey(key);
	}

	@Override
	public synchronized long size(IKey key) throws Exception
	{
		key = provideKey(key);

		DATEntry dat = mKeymanager.getBackedMap().get(key);
		if (dat == null)
			return 0;
		return getDSize(dat);
	}

	@Override
	public synchronized void delete(IKey key) throws Exception
	{
		key = provideKey(key);

		// Deleting a key that does not exist does nothing and does not invalidate.
		DATEntry dat = mKeymanager.getBackedMap().remove(key);
		if (dat != null)
		{
			int daddr = getDAddress(dat);
			mDataStore.delete(daddr);
			mKeymanager.invalidate();
		}
	}

	@Override
	public Iterator<IKey> list() throws Throwable
	{
		return iterator();
	}

	@Override
	public void clear() throws Exception
	{
		throw new NotYetImplementedException("yet");
	}

	@Override
	public void rollback() throws Exception
	{
		// This only notifies; writes since transactionStart are already in the key map and the
		// block store.
		notifyTransactionRolledBack(this);
	}

	@Override
	public void commit() throws Exception
	{
		notifyTransactionCommitted(this);
		mFlushHelper.dataChanged();
	}

	@Override
	public IKeyspaceTransaction transactionStart() throws Exception
	{
		// The flag is written only on the first start after a flush; later starts see mDirty and
		// skip the file call.
		if (!mDirty)
		{
			mDirty = true;
			mDirtyFlag.createNewFile();
		}
		notifyTransactionStart(this);
		return this;
	}

	@Override
	public synchronized void destroy() throws Exception
	{
		if (mDestroyed)
			return;
		// Flushing first removes the flag, so the next create on this folder does not scrub.
		persistenceFlush();
		mKeymanager.destroy();
		mDataStore.destroy();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
		mDestroyed = true;
	}

	@Override
	public boolean isDestroyed()
	{
		return mDestroyed;
	}

	@Override
	public void finalize() throws Throwable
	{
		destroy();
		super.finalize();
	}

	@Override
	public synchronized void persistenceFlush() throws Exception
	{
		// The flag is deleted only after both flushes return; if either throws, the flag stays and
		// the next create scrubs.
		mDataStore.persistenceFlush();
		mKeymanager.persistenceFlush();
		mDirtyFlag.delete();
		mDirty = false;
	}

	@Override
	public String getName()
	{
		return mProperties.get("KEYSPACE_NAME");
	}

	@Override
	public synchronized void crashDown() throws Exception
	{
		// Nothing is flushed and the flag file is kept, so the next create on this folder scrubs.
		mDestroyed = true;
		mKeymanager.crashDown();
		mDataStore.crashDown();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
	}

	private void log(String msg)
	{
		if (DEBUG)
			System.err.println(getClass().getName() + ": " + msg);
	}

	@Override
	public boolean scrub(boolean full) throws Exception
	{
		// Returns true when scrubbing is disabled and nothing was checked.
		if (!isScrubbingEnabled())
			return true;
		log("scrubbing...");
		mDataStore.scrub(true);

		int maxAllocBlock = mDataStore.getDebugStore().getDebugAllocatedBlocks();
		List<Integer> freeAddresses = mDataStore.getDebugStore().getDebugFreeBlocks();
		// Example: 10 allocated blocks with 3 free gives 7 blocks in use, which should equal the
		// entry count; a mismatch is only logged.
		int allocBlockCnt = maxAllocBlock - freeAddresses.size();
		List<DATEntry> values = (List<DATEntry>) mKeymanager.getAllValues();

		if (values.size() != allocBlockCnt)
		{ // entries should match the active blocks, otherwise there are unaccounted blocks

			log("having entries " + values.size() + " but active blocks are " + allocBlockCnt);
		}

		for (DATEntry entry : values)
		{
			boolean delete = false;
			int daddr = getDAddress(entry);
			int dsize = getDSize(entry);

			// Valid addresses run from 0 to maxAllocBlock - 1.
			if (daddr < 0 || daddr >= maxAllocBlock)
			{ // invalid address
				log("entry is referencing to a block address which is outside of the allocated area: " + daddr
						+ " >= " + maxAllocBlock);
				delete = true;
			}

			if (freeAddresses.contains(daddr))
			{
				log("entry is referencing to a freed block " + daddr);
				delete = true;
			}

			if (delete)
			{
				log("deleting entry " + entry.getKey());
				// Only the key entry is removed; no block is freed here.
				mKeymanager.getBackedMap().remove(mKeymanager.createKey(entry));
				continue;
			}

			// lets check the crc value (if any)
			long crcCrcMatches = mDataStore.validate(daddr);
			int storeCRC32 = Lang.asFirstInt(crcCrcMatches);
			int storeCRC32valid = Lang.asSecondInt(crcCrcMatches);
			int entryCRC32 = getCRC32(entry);

			// validate packs two CRC values into one long; if they differ, the block itself counts
			// as corrupt.
			if (storeCRC32 != storeCRC32valid)
			{
				log("datacorruption inside of the store: crc32 mismatch on " + daddr);
				delete = true;
			}

			// If the store's CRC differs from the one recorded in the entry, the key data and the
			// block are out of sync.
			if (storeCRC32 != entryCRC32)
			{
				log("key/store data desync: crc32 mismatch on " + daddr);
				delete = true;
			}

			if (delete)
			{
				log("deleting entry " + entry.getKey());
				mKeymanager.getBackedMap().remove(mKeymanager.createKey(entry));
			}

		}

		log("scrub complete");
		// Returns false after a scrub has actually run.
		return false;
	}
}
