/*
 * Stores fixed-size chunks as blocks of a BlockManager whose block size is the chunk size, using
 * the file prefix "chunks". Changes go through a ChunkTransaction: each write allocates a fresh
 * block and queues the old one for deletion, so commit frees the old blocks and rollback frees the
 * new ones. Read contexts hold a per-block read lock until the matching close call. Flush,
 * completion and shutdown calls pass straight to the block manager.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.concurrent.ReentrantReadWriteLockManager;
import de.brilaro.core.io.ByteArrayOutputStreamFixed;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.keyvalue.IPersistence;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.UnsupportedDataAccessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Stores fixed size chunks within a {@link BlockManager}.
 * 
 */
public class ChunkStore implements IPersistence {
	/**
	 * Lists of blocks allocated and blocks to drop within one transaction; both are created
	 * lazily, so null means nothing recorded yet.
	 */
	public class ChunkTransaction {
		LinkedList<Integer>	mDelete;
		LinkedList<Integer>	mCreate;
		boolean				mClear;

		/**
		 * The allocation takes effect in the block manager at once, growing it by its expand count
		 * when no block is free; the index is only remembered here for rollback.
		 */
		public int create() throws IOException {
			if (mCreate == null) {
				mCreate = new LinkedList<Integer>();
			}
			Integer block = mStore.alloc();
			mCreate.add(block);
			return block;
		}

		/**
		 * Blocks created in this transaction stay allocated; only blocks queued by delete or write
		 * go back to the free list.
		 */
		public void commit() throws IOException {
			// free the deleted blocks when we are committing
			if (mDelete != null) {
				for (Integer i : mDelete) {
					mStore.free(i);
				}
			}
		}

		/**
		 * The block manager ignores blocks that are already free, so freeing a block twice here
		 * does not fail.
		 */
		public void rollback() throws IOException {
			synchronized (ChunkStore.this) {
				// free written when we are rolling back
				if (mCreate != null) {
					for (Integer i : mCreate) {
						mStore.free(i);
					}
				}
			}
		}

		/**
		 * A block counts as existing if this transaction has not deleted it and either created it
		 * or the store holds it.
		 */
		public boolean exists(int block) {
			Integer iblock = new Integer(block);
			// A delete entry wins over a create entry, so a block created and then deleted in this
			// transaction reports false.
			if (mDelete != null && mDelete.contains(iblock)) {
				return false;
			}
			if (mCreate != null) {
				if (mCreate.contains(iblock)) {
					return true;
				}
			}
			// isAllocated returns false for indexes outside 0 to block count minus one.
			if (mStore.isAllocated(iblock)) {
				return true;
			}
			return false;
		}

		public void delete(int oldAddress) {
			if (mDelete == null) {
				mDelete = new LinkedList<Integer>();
			}
			mDelete.add(oldAddress);

			// A block created in the same transaction stays in the create list, so a later rollback
			// still frees it, while commit frees it through the delete list.
		}

		/**
		 * The read lock taken here is released only by close(int, IReadContext); outerSize is the
		 * logical chunk length reported by getSize and it bounds the input stream.
		 */
		public IReadContext read(final int block, final int outerSize) throws IOException {
			Integer iblock = new Integer(block);
			mLocks.lockRead(iblock);
			return new IReadContext() {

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
					return false;
				}

				@Override
				public void read(long startPos, ByteBuffer dst, int offset, int length) throws IOException,
						UnsupportedDataAccessException, BufferOverflowException {
					// startPos is narrowed to int and used as the byte offset inside the block.
					mStore.read(block, (int) startPos, dst, offset, length);
				}

				@Override
				public long getSize() throws IOException {
					return outerSize;
				}

				@Override
				public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {
					// Reads the whole chunk into the thread's buffer; the byte-array read fills
					// any part past the end of the data file with zeros, and only outerSize bytes
					// are exposed.
					byte[] buf = getChunkBuffer();
					mStore.read(block, 0, buf, 0, buf.length);
					return new ByteArrayInputStream(buf, 0, outerSize);
				}

				@Override
				public File getAsFile() throws IOException, UnsupportedDataAccessException {
					throw new UnsupportedDataAccessException();
				}

			};
		}

		/**
		 * A non-negative oldAddress is queued for deletion and the data goes to a newly allocated
		 * block. Example: write(7) allocating block 3 means commit frees 7, while rollback frees 3
		 * and leaves 7 allocated.
		 */
		public XWriteContext write(final int oldAddress) throws IOException {
			if (oldAddress > -1) {
				delete(oldAddress);
			}
			final int newAdr = create();

			return new XWriteContext() {
				private int length;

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
					return false;
				}

				@Override
				public void write(long startPos, ByteBuffer src, int offset, int length) throws IOException,
						UnsupportedDataAccessException {
					((Buffer) src).clear();
					((Buffer) src).position(offset);
					((Buffer) src).limit(offset + length);
					// The block manager sets position and limit again before writing at the
					// block's byte offset plus startPos. Example: writes at 0 with length 100 and
					// then at 50 with length 20 leave length at 100.
					mStore.write(newAdr, (int) startPos, src, offset, length);
					// The written size reaches to the end of the furthest write call.
					this.length = Math.max(this.length, (int) startPos + length);
				}

				@Override
				public void prepare(long totalSize) throws IOException {

				}

				@Override
				public OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException {
					// The stream fills the thread's chunk buffer; the first close writes the whole
					// buffer, a full chunk, to the new block whatever the byte count, and later
					// closes return early.
					final byte[] buf = getChunkBuffer();
					return new ByteArrayOutputStreamFixed(buf) {
						private boolean	mClosed;

						@Override
						public void close() throws IOException {
							if (mClosed) {
								return;
							}
							mClosed = true;
							super.close();
							// write to block store
							mStore.write(newAdr, 0, getBackedBuffer(), 0, getBackedBuffer().length);
							// final length within buffer
							length = getWrittenBytes();
						}
					};
				}

				@Override
				public File getAsFile() throws IOException, UnsupportedDataAccessException {
					throw new UnsupportedDataAccessException();
				}

				@Override
				public int getNewAddress() {
					return newAdr;
				}

				@Override
				public int getOldAddress() {
					return oldAddress;
				}

				@Override
				public int getWrittenBytes() {
					return length;
				}

			};
		}

		/**
		 * Closes the read context by releasing the read lock of the block.
		 * 
		 * @param block
		 * @param ctx
		 * @throws IOException
		 */
		public void close(int block, IReadContext ctx) throws IOException {
			mLocks.unlockRead(block);
		}

		/**
		 * Closes the write context; nothing needs to be released.
		 * 
		 * @param newAdr
		 * @param ctx
		 * @throws IOException
		 */
		public void close(int newAdr, XWriteContext ctx) throws IOException {
			
		}

		public void clear() throws IOException {
			throw new NotYetImplementedException();
		}

		/**
		 * One chunk-sized buffer per thread, created on first use and returned on every later
		 * call, so streams opened on one thread share the same array.
		 */
		public byte[] getChunkBuffer() {
			byte[] ret = mChunkBuffer.get();
			if (ret == null) {
				mChunkBuffer.set(new byte[getChunkSize()]);
				ret = mChunkBuffer.get();
			}
			return ret;
		}
	}

	private BlockManager								mStore;
	private boolean										mDestroyed;
	/**
	 * Per-block locks keyed by block index; this class takes only read locks.
	 */
	private ReentrantReadWriteLockManager<Integer>		mLocks					= new ReentrantReadWriteLockManager<Integer>();
	private ThreadLocal<byte[]>							mChunkBuffer;

	/**
	 * chunkSize becomes the block size, total the maximum block count, and partPow2 the number of
	 * blocks added each time the free list runs empty.
	 */
	public ChunkStore(File dir, int total, int chunkSize, int partPow2) throws IOException {
		BlockManager.BlockConfiguration config = new BlockManager.BlockConfiguration();
		config.blockSize = chunkSize;
		config.maxBlocks = total;
		config.expandBlocks = partPow2;
		mStore = new BlockManager(dir, "chunks", config);
		mChunkBuffer = new ThreadLocal<byte[]>();
	}
	
	public BlockManager getDebugStore(){
		return mStore;
	}

	@Override
	public boolean persistenceComplete() {
		return mStore.persistenceComplete();
	}

	@Override
	public void persistenceFlush() throws Exception {
		mStore.persistenceFlush();
	}

	private void checkThrowState() {
		if (mDestroyed) {
			throw new IllegalStateException("keymanager is already destroyed");
		}
	}

	/**
	 * The block manager only checks that it is not destroyed, throwing IllegalStateException if it
	 * is.
	 */
	public synchronized void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode) {
		mStore.setCommitMode(mode);
	}

	public void clear() throws IOException {
		throw new NotYetImplementedException();
	}

	public ChunkTransaction transactionStart() {
		return new ChunkTransaction();
	}

	/**
	 * Closes the files and releases the filesystem locks without syncing, and leaves this store's
	 * destroyed flag unset.
	 */
	public void crashDown() throws Exception {
		mStore.crashDown();
	}

	@Override
	public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean shutdown) {
		// Completes with true without scanning anything.
		return GCD.submit("todo", new ProgressCallable<FutureProgress, Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return true;
			}

		});
	}

	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	/**
	 * The flag is set before the block manager shuts down, so a repeated call returns at once even
	 * if that shutdown threw.
	 */
	@Override
	public synchronized void destroy() throws Exception {
		if (mDestroyed) {
			return;
		}
		mDestroyed = true;
		mStore.destroy();
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	/**
	 * Write context that also reports the block it replaces, the block it writes to and the number
	 * of bytes written.
	 */
	public interface XWriteContext extends IWriteContext {
		public int getOldAddress();

		public int getNewAddress();

		public int getWrittenBytes();
	}

	public int getChunkSize() {
		return mStore.getBlockSize();
	}
}
