/*
 * Implements a key-value keyspace in which each value lives in its own file, kept by a
 * DefaultFileStore, while a DefaultKeymanager maps each key to a DATEntry holding the file address
 * (payload0) and its size (payload1). create must run first. It claims the storage folder in a
 * process-wide map, builds both stores and sets the key manager to FLUSH_NEVER so that a
 * FlushHelper drives persistenceFlush instead. Each transaction pairs a key-map transaction with a
 * file-store transaction. Reads and writes look up the entry, open the file by its address and let
 * the caller's stage work on it through a context object. commit or rollback ends both halves
 * together, and destroy or crashDown releases the folder claim.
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
import de.brilaro.keyvalue.UnsupportedDataAccessException;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.internal.DATEntry;
import de.brilaro.keyvalue.internal.DefaultFileStore;
import de.brilaro.keyvalue.internal.DefaultKeymanager;
import de.brilaro.keyvalue.internal.FlushHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;

public class KeyspaceFiles extends AbsKeyspace{
	private DefaultFileStore mDataStore;
	private DefaultKeymanager mKeymanager;
	private Map<String, String> mProperties;
	private FlushHelper mFlushHelper;
	/**
	 * Holds the absolute folder paths claimed by live instances of this class across the JVM; only
	 * the keys matter, and every value is null.
	 */
	private static final Map<String,Void> sCheckMap=Collections.synchronizedMap(new HashMap<String, Void>());
	private File mBaseFolder;
	private boolean mDestroyed;
	@Override
	public void create(IKeyspacePool pool, Map<String, String> properties)
	        throws Exception {
			super.create(pool, properties);
			mProperties = properties;
			KeyspacePropertiesBuilder ksb = new KeyspacePropertiesBuilder(properties);	
			
			byte kHint = ksb.getADTHint();
		
			mBaseFolder=ksb.getStorageDirectory();
	
			
			// The check uses the absolute path, so a relative and an absolute name for one folder
			// collide: run from /work, "data" and "/work/data" both become /work/data.
			if (sCheckMap.containsKey(mBaseFolder.getAbsolutePath())){
				throw new IllegalStateException("you are not allowed to create another instance on "+mBaseFolder);
			}
			sCheckMap.put(mBaseFolder.getAbsolutePath(), null);
			if (!Filesystem.getInstance().mkDirs(mBaseFolder)) {
				throw new IOException("the directory is not available "
				        + mBaseFolder);
			}
			
			mKeymanager = new DefaultKeymanager(mBaseFolder, kHint);
			mKeymanager.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
			//we need just one configuration entry here, the base folder
			DefaultFileStore.FileStoreConfiguration c=new DefaultFileStore.FileStoreConfiguration(mBaseFolder.getAbsolutePath());
			mDataStore = new DefaultFileStore(c);
			// The callback flushes the data store first and then the key manager; when it runs
			// depends on the mode passed to setFlushMode and on the dataChanged call made after
			// each commit.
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
		return new MyTx();
	}

	@Override
	public synchronized void destroy() throws Exception {
		if (mDestroyed) {
			return;
		}
		mFlushHelper.destroy();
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
		// Returns null when the properties hold no KEYSPACE_NAME entry.
		return mProperties.get("KEYSPACE_NAME");
	}
	
	/**
	 * Joins one key-map transaction and one file-store transaction; mComplete becomes true on the
	 * first successful commit or rollback and blocks any second one.
	 */
	private class MyTx implements IKeyspaceTransaction{
		private final DefaultFileStore.BlobStoreTransaction mDataTx;
		private final TransactionableMap<IKey,DATEntry> mKeyTx;
		private boolean mComplete;
		/**
		 * The key transaction starts before the data transaction, and the start is reported only
		 * after both exist.
		 */
		public MyTx() throws IOException{
			this.mKeyTx=mKeymanager.transactionStart();
			this.mDataTx=mDataStore.transactionStart();
			notifyTransactionStart(this);
		}
		
		@Override
        public <Type> Type read(final IKey key,
                ICustomTransactionStage<IReadContext, Type> stage)
                throws Exception {
			
			// A missing entry yields null rather than an exception, and no read is reported.
			final IKey pKey=provideKey(key);
			final DATEntry entry=mKeyTx.get(pKey);
			if (entry==null){
				return null;
			}
			
			final File file;
			try {
				// mode 1 opens the file for reading
				file=mDataTx.open(getDAddress(entry), 1);
			} catch (IOException e) {
				// When the open fails, the data transaction is rolled back and corruption is
				// reported before the exception is thrown.
				mDataTx.rollback();
				notifyCorrupted(e);
				throw new CorruptedException("could not read");
			}
			try {
				Type res=stage.process(new IReadContext() {
					
					@Override
					public InputStream getAsInputStream() throws IOException,
					        UnsupportedDataAccessException {		
						// Every call opens a new stream, which the stage must close.
						return new FileInputStream(file);
					}
					
					@Override
					public long getSize() throws IOException {
						// The size comes from the stored entry, not from the file on disk.
						return getDSize(entry);
					}
					
					@Override
					public void read(long fileOffset, ByteBuffer byteBuffer,
					        int offsetInBuffer, int length) throws IOException,
					        UnsupportedDataAccessException,
					        BufferOverflowException {
						// Example: fileOffset 100, offsetInBuffer 8 and length 16 read at most 16
						// bytes from file byte 100 into buffer slots 8 to 23. clear first drops
						// any earlier position and limit. A single channel read may return fewer
						// bytes than length.
						FileInputStream fos=new FileInputStream(file);
						try {
							// set position and limit so the channel reads
							// directly into the requested range of the buffer
							FileChannel fch=fos.getChannel();
							byteBuffer.clear();
							byteBuffer.position(offsetInBuffer);
							byteBuffer.limit(offsetInBuffer+length);
							fch.read(byteBuffer,fileOffset);
						} finally{
							fos.close();
						}
					}
					
					@Override
					public boolean supportsRead() {
						return true;
					}
					
					@Override
					public boolean supportsInputStream() {
						return true;
					}
					
					@Override
					public boolean supportsFile() {
						return true;
					}
					
					@Override
					public File getAsFile() throws IOException,
					        UnsupportedDataAccessException {
						return file;
					}
				});
				
				// This is reached only when the stage returns normally, and it reports the entry's
				// stored size.
				notifyTransactionRead(this, key, getDSize(entry));
				return res;
				
			} finally {
				// Runs even when the stage throws, so the file opened above is always released.
				mDataTx.close(entry.getPayload0());
			}
        }
		
		/**
		 * payload0 holds the file-store address and payload1 the byte size, matching the order in
		 * which createD passes them.
		 */
		private long getDAddress(DATEntry d){
			return d.getPayload0();
		}
		
		private long getDSize(DATEntry d){
			return d.getPayload1();
		}
		
		private DATEntry createD(IKey key,long address,long size){
			return mKeymanager.createEntry(key, false, address, size);
		}
		
		/**
		 * Keys handed out by list as LocalKey already wrap the stored key, so they are unwrapped
		 * directly; any other key is converted by the key manager.
		 */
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
			long address;
			// A new key gets a fresh address and reports an old size of 0. An existing key keeps
			// its address, so the write replaces the same file.
			if (oldEntry==null){
				address=mDataTx.create();
				oldSize=0;
			}else{
				address=getDAddress(oldEntry);
				oldSize=getDSize(oldEntry);
			}
			
			final File file;
			try {
				// mode 0 opens the file for writing
				file=mDataTx.open(address, 0);
			} catch (IOException e) {
				mDataTx.rollback();
				notifyCorrupted(e);
				throw new CorruptedException("could not read");
			}
			try {
				stage.process(new IWriteContext() {
					
					@Override
					public void prepare(long size) throws IOException {
						
						
					}
					
					@Override
					public boolean supportsWrite() {
						return true;
					}
					
					@Override
					public boolean supportsOutputStream() {
						return true;
					}
					
					@Override
					public boolean supportsFile() {
						return true;
					}
					
					@Override
					public OutputStream getAsOutputStream() throws IOException,
					        UnsupportedDataAccessException {
						// A FileOutputStream built this way truncates the file, so streaming
						// replaces the whole value.
						return new FileOutputStream(file);
					}
					
					@Override
					public File getAsFile() throws IOException,
					        UnsupportedDataAccessException {
						return file;
					}
					
					@Override
					public void write(long fileOffset, ByteBuffer byteBuffer,
					        int offsetInBuffer, int length) throws IOException,
					        UnsupportedDataAccessException {
						// A RandomAccessFile in "rw" mode keeps the existing bytes, so only the
						// given range is overwritten, and the file grows when the range ends past
						// its end.
						RandomAccessFile raf=new RandomAccessFile(file, "rw");
						try {
							FileChannel fch=raf.getChannel();
							byteBuffer.clear();
							byteBuffer.position(offsetInBuffer);
							byteBuffer.limit(offsetInBuffer+length);
							fch.write(byteBuffer, fileOffset);
						} finally{
							raf.close();
						}
					}
				});
			} finally{
				mDataTx.close(address);
			}
			// The size is the file length after the stage ran. For example, writing 10 bytes at
			// offset 0 through write(...) over a 100-byte value keeps the size at 100.
			DATEntry newEntry=createD(key, address, file.length());
			mKeyTx.put(pKey, newEntry);
			notifyTransactionWritten(this, key, oldSize, getDSize(newEntry));
        }

		@Override
        public boolean exists(IKey key) throws Exception {
			// Reported even when the key is absent.
			notifyTransactionExists(this, key);
			return mKeyTx.containsKey(provideKey(key));
        }

		@Override
        public long size(IKey key) throws Exception {

			DATEntry entry=mKeyTx.get(provideKey(key));
			if (entry==null){
				// A missing key reports size 0, the same as an empty value.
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
			// The key leaves the map before its file is deleted; a missing key returns silently
			// without a notice.
			mKeyTx.remove(pKey);
			mDataTx.delete(getDAddress(entry));
			notifyTransactionDeleted(this,key,getDSize(entry));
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
					// With ADType 0 the stored key is returned unchanged; otherwise it is wrapped
					// in LocalKey so provideKey can unwrap it instead of calling createKey again.
					if (mKeymanager.getADType()==0) {
						return current;
					} else {
						return new LocalKey(current);
					}
		        }

				@Override
		        public void remove() {
					// Drops the key and its file like delete does, but sends no delete notice.
					// Checked exceptions are wrapped because Iterator.remove cannot declare them.
					try{
						DATEntry entry=mKeyTx.get(current);
						mKeyTx.remove(current);
						if (entry==null){
							return;
						}
						mDataTx.delete(getDAddress(entry));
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
			// Empties both stores within this transaction without sending any notice.
			mKeyTx.clear();
			mDataTx.clear();
        }


		@Override
        public void rollback() throws Exception {
			if (mComplete){
				throw new IllegalStateException("the transaction already completed.");
			}
			// The key map rolls back before the data store. mComplete is set only after both
			// succeed, so a failure here leaves the transaction open.
			mKeyTx.rollbackTransaction();
			mDataTx.rollback();
			mComplete=true;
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
			// The key map commits before the data store, and mComplete is set only after both
			// succeed.
			mKeyTx.commitTransaction();
			mDataTx.commit();
			mComplete=true;
			try {
				notifyTransactionCommitted(this);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// Runs after the commit notice and tells the flush helper that data changed; whether
			// that flushes depends on the mode set in create.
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
		// The instance is marked destroyed first, so a later destroy returns at once; then both
		// stores are crashed and the folder claim is freed.
		mDestroyed = true;
		mKeymanager.crashDown();
		mDataStore.crashDown();
		sCheckMap.remove(mBaseFolder.getAbsolutePath());
	}
	
	/**
	 * The wrapper that list hands out when the key manager's ADType is not 0. getData delegates to
	 * the wrapped key, and provideKey unwraps it to reach the stored key.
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
