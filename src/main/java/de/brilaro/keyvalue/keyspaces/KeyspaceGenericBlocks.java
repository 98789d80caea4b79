/*
 * Implements a key-value keyspace that keeps each value in a GenericBlockStore built from the
 * configured block size, block count and preallocation, while a DefaultKeymanager maps each key to
 * a DATEntry holding the store address (payload0, used as an int) and the written size (payload1).
 * create must run first. It claims the folder in a process-wide map, rejects a non-positive block
 * size and sets both stores to FLUSH_NEVER so a FlushHelper drives flushing. Each transaction
 * joins a key-map transaction and a block transaction; reads and writes hand the caller's stage a
 * context taken from the block transaction and close it afterwards. Open transactions are tracked
 * in a list until commit or rollback.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.files.Filesystem;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.keyvalue.CorruptedException;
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
import de.brilaro.keyvalue.internal.GenericBlockStore;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Keyspace that stores its data in blocks of a configured size.
 * 
 * @see BlockManager
 */
public class KeyspaceGenericBlocks extends AbsKeyspace{
	private DefaultKeymanager mKeymanager;
	private Map<String, String> mProperties;
	private FlushHelper mFlushHelper;
	/**
	 * A separate static from the one in KeyspaceFiles, so the two keyspace kinds never see each
	 * other's folder claims.
	 */
	private static final Map<String,Void> sCheckMap=Collections.synchronizedMap(new HashMap<String, Void>());
	private File mBaseFolder;
	private boolean mDestroyed;
	/**
	 * Because DEBUG is the constant true, every transaction goes into mDebugActiveTransactions on
	 * start and leaves it on commit or rollback.
	 */
	private final static boolean DEBUG=true;
	private List<MyTx> mDebugActiveTransactions;
	private GenericBlockStore mDataStore;
	public KeyspaceGenericBlocks() {
		mDebugActiveTransactions= Collections.synchronizedList(new ArrayList<MyTx>());
	}
	@Override
	public void create(IKeyspacePool pool, Map<String, String> properties)
	        throws Exception {
			super.create(pool, properties);
			mProperties = properties;
			KeyspacePropertiesBuilder ksb = new KeyspacePropertiesBuilder(properties);	
			
			byte kHint = ksb.getADTHint();
		
			mBaseFolder=ksb.getStorageDirectory();
	
			
			if (sCheckMap.containsKey(mBaseFolder.getAbsolutePath())){
				throw new IllegalStateException("you are not allowed to create another instance on "+mBaseFolder);
			}
			sCheckMap.put(mBaseFolder.getAbsolutePath(), null);
			if (!Filesystem.getInstance().mkDirs(mBaseFolder)) {
				throw new IOException("the directory is not available "
				        + mBaseFolder);
			}
			int numberOfBlocks = ksb.getBlocksMax();
			int blockSize=ksb.getBlocksSize();
			int prealloc=ksb.getBlocksPrealloc();
			
			// Only the block size is validated; the maximum block count and preallocation go to
			// BlockConfiguration unchanged.
			if (blockSize<=0){
				throw new IllegalArgumentException("no valid chunksize specified");
			}
			
			
			mKeymanager = new DefaultKeymanager(mBaseFolder, kHint);
			BlockManager.BlockConfiguration bc=new BlockManager.BlockConfiguration();
			bc.expandBlocks=prealloc;
			bc.blockSize=blockSize;
			bc.maxBlocks=numberOfBlocks;
			
			mDataStore = new GenericBlockStore(mBaseFolder,bc);
				
	
			// Neither store flushes by itself; the FlushHelper below calls persistenceFlush, which
			// flushes the block store before the key manager.
			mDataStore.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
			mKeymanager.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
			mFlushHelper=new FlushHelper(getName(),new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					persistenceFlush();
					return null;
				}
			});
			mFlushHelper.setFlushMode(ksb.getCommitMode());
	}

	@Override
	public IKeyspaceTransaction transactionStart() throws Exception {
		MyTx tx=new MyTx();
		if (DEBUG){
			mDebugActiveTransactions.add(tx);
		}
		return tx;
	}

	@Override
	public synchronized void destroy() throws Exception {
		// Idempotent; it destroys the key manager, then the block store, and frees the folder
		// claim.
		if (mDestroyed) {
			return;
		}
		mKeymanager.destroy();
		mDataStore.destroy();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
		mDestroyed = true;
	}
	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}
	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	@Override
	public void persistenceFlush() throws Exception {
		mDataStore.persistenceFlush();
		mKeymanager.persistenceFlush();
	}

	@Override
	public String getName() {
		return mProperties.get("KEYSPACE_NAME");
	}
	
	/**
	 * Pairs a key-map transaction with a block transaction; mComplete blocks a second commit or
	 * rollback.
	 */
	private class MyTx implements IKeyspaceTransaction{
		private final GenericBlockStore.BlockTransaction mDataTx;
		private final TransactionableMap<IKey,DATEntry> mKeyTx;
		private boolean mComplete;
		public MyTx() throws IOException{
			this.mKeyTx=mKeymanager.transactionStart();
			this.mDataTx=mDataStore.transactionStart();
			notifyTransactionStart(this);
		}
		
		@Override
        public <Type> Type read(final IKey key,
                ICustomTransactionStage<IReadContext, Type> stage)
                throws Exception {
			
			final IKey pKey=provideKey(key);
			final DATEntry entry=mKeyTx.get(pKey);;
			if (entry==null){
				return null;
			}
			// Addresses are stored as long, but the block store takes int. Every address comes
			// from mDataTx.create, which returns an int, so the cast keeps the value.
			final int address=(int) getDAddress(entry);
			long dSize = getDSize(entry);
			GenericBlockStore.INodeReadContext nrc=mDataTx.read(address);
			Type res;
			try {
				 // The read is reported only when the stage returns. A CorruptedException is
				 // passed to notifyCorrupted and rethrown, other exceptions pass through without
				 // that notice, and the context is closed in every case.
				 res=stage.process(nrc);
				 notifyTransactionRead(this, key, dSize);
			} catch (CorruptedException e) {
				notifyCorrupted(e);
				throw e;
			}finally{
				nrc.close();
			}

			
			return res;
		}
			
		

		
		private long getDAddress(DATEntry d){
			return d.getPayload0();
		}
		
		private long getDSize(DATEntry d){
			return d.getPayload1();
		}
		
		private DATEntry createD(IKey key,long address,long size){
			return mKeymanager.createEntry(key, false, address, size);
		}
		
		private IKey provideKey(IKey key){
			if (key.getClass()==LocalKey.class){
				return ((LocalKey)key).getKey();
			}
			return mKeymanager.createKey(key, true);
		}

		@Override
        public void write(final IKey key,
                ICustomTransactionStage<IWriteContext, Void> stage)
                throws Exception {
			final IKey pKey=provideKey(key);
			final DATEntry oldEntry=mKeyTx.get(pKey);
			final long oldSize;
			int address;
			if (oldEntry==null){
				// A new key gets a fresh block address with an old size of 0; an existing key is
				// rewritten at its old address, and its old size goes into the write notice.
				address=mDataTx.create();
				oldSize=0;
			}else{
				address=(int) getDAddress(oldEntry);
				oldSize=getDSize(oldEntry);
			}
			
			GenericBlockStore.INodeWriteContext nwc = mDataTx.write(address);
			try{
				stage.process(nwc);
			} catch (CorruptedException e) {
				notifyCorrupted(e);
				throw e;
			}finally{
				nwc.close();
			}
			
			// The stored size is the count kept by the write context, read after close; a stage
			// that writes 300 bytes gives payload1 300, whatever the old size was.
			DATEntry newEntry=createD(key, address, nwc.getWrittenSize());
			mKeyTx.put(pKey, newEntry);
			notifyTransactionWritten(this, key, oldSize, nwc.getWrittenSize());
        }

		@Override
        public boolean exists(IKey key) throws Exception {
			notifyTransactionExists(this, key);
			return mKeyTx.containsKey(provideKey(key));
        }

		@Override
        public long size(IKey key) throws Exception {

			DATEntry entry=mKeyTx.get(provideKey(key));
			if (entry==null){
				return 0;
			}
			
			return getDSize(entry);
        }

		@Override
        public void delete(IKey key) throws Exception {
			final IKey pKey=provideKey(key);
			DATEntry entry=mKeyTx.get(pKey);
			if (entry==null){
				return;
			}
			mKeyTx.remove(pKey);
			// The key leaves the map first, then its blocks are freed at the int address, and the
			// entry's size goes into the delete notice.
			mDataTx.delete((int)getDAddress(entry));
			long dSize = getDSize(entry);
			notifyTransactionDeleted(this,key,dSize);
        }
		
		@Override
        public Iterator<IKey> list() throws Throwable {
	        return new Iterator<IKey>() {
	        	private Iterator<IKey> it=mKeyTx.keySet().iterator();
	        	private IKey current;
				@Override
		        public boolean hasNext() {
			        return it.hasNext();
		        }

				@Override
		        public IKey next() {
					current=it.next();
					if (mKeymanager.getADType()==0) {
						return current;
					} else {
						return new LocalKey(current);
					}
		        }

				@Override
		        public void remove() {
					// Calling remove before next throws. After one removal current still names the
					// same key, so a second remove finds no entry and returns.
					if (current==null){
						throw new IllegalStateException("you are before the first entry");
					}
					try{
						// Unlike delete, this path sends no delete notice, and checked exceptions
						// are wrapped because Iterator.remove cannot declare them.
						DATEntry entry=mKeyTx.get(current);
						mKeyTx.remove(current);
						if (entry==null){
							return;
						}
						mDataTx.delete((int)getDAddress(entry));
					}catch(Exception e){
						throw new RuntimeException(e);
					}
		        }
	        };
        }

		@Override
        public Iterator<IKey> iterator() {
	        try {
				return list();
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
        }

		@Override
        public void clear() throws Exception {
			// Empties both stores within this transaction without any notice.
			mKeyTx.clear();
			mDataTx.clear();
        }


		@Override
        public void rollback() throws Exception {
			if (mComplete){
				throw new IllegalStateException("the transaction already completed.");
			}
			// The key map rolls back before the block store; mComplete and the tracking-list
			// removal happen only if both succeed.
			mKeyTx.rollbackTransaction();
			mDataTx.rollback();
			mComplete=true;
			if (DEBUG){
				mDebugActiveTransactions.remove(this);
			}
			// A failing notice is printed and swallowed, so the rollback still counts as done.
			try {
				notifyTransactionRolledBack(this);
			} catch (Throwable e) {
				e.printStackTrace();
			}
        }

		@Override
        public void commit() throws Exception {
			if (mComplete){
				throw new IllegalStateException("the transaction already completed.");
			}
			// The key map commits before the block store; a failure in either leaves mComplete
			// false and the transaction still listed.
			mKeyTx.commitTransaction();
			mDataTx.commit();
			mComplete=true;
			if (DEBUG){
				mDebugActiveTransactions.remove(this);
			}
			try {
				notifyTransactionCommitted(this);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Tells the flush helper that data changed; whether that flushes now depends on the
			// mode set in create.
			mFlushHelper.dataChanged();
        }
		
		/**
		 * Throws during collection if neither commit nor rollback completed.
		 */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			if (!mComplete){
				throw new IllegalStateException("finalizing on illegal transaction. You have to either commit or rollback a transaction.");
			}
		}
	}
	@Override
	public synchronized void crashDown() throws Exception {
		// Marks the instance destroyed first so a later destroy returns at once, then crashes both
		// stores and frees the folder claim.
		mDestroyed = true;
		mKeymanager.crashDown();
		mDataStore.crashDown();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
	}

	/**
	 * A distinct class from KeyspaceFiles.LocalKey: provideKey here unwraps only this type, so a
	 * KeyspaceFiles.LocalKey goes through createKey.
	 */
	public static final class LocalKey implements IKey,Serializable {
		private static final long serialVersionUID = -3212068701722783098L;
		private final IKey key;
		public LocalKey(IKey key) {
			this.key = key;
		}
		
		@Override
		public byte[] getData() {
		
			return key.getData();
		}
		
		public IKey getKey() {
			return key;
		}
		
	}

}
