package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.files.Filesystem;
import std.Lang;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.keyvalue.IPersistence;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * <p>
 * The {@link BlockManager} manages uniformly sized blocks within a data file and keeps track of the free blocks in a
 * meta file.
 * </p>
 * 
 */
public class BlockManager implements Destroyable, IPersistence {

	private static final boolean		DEBUG							= true;
	private static final boolean		EXTENDED_BOUNDS_CHECK			= true;
	private static final boolean		CLEAR_BUFFER_WHEN_READ_OVER_EOF	= true;

	private String						mName;
	private boolean						mDestroyed;
	private RandomAccessFile			mMeta;
	private RandomAccessFile			mData;
	private FileChannel					mCData;

	private BlockConfiguration			mBlockConfiguration;

	private int							mBlockCount;
	private int							mFreeBlockCount;
	private TreeSet<Integer>			mBlocksFree;

	private byte[]						mExpandCache;
	private int[]						mExpandCacheI;
	private long						mCurrentFileSize;

	private boolean						mSyncFilesystem;

	private File						mFileFolder;
	private File						mFileMeta;
	private File						mFileData;

	private static final byte[]			VERSION							= new byte[] { 0x0, 0x0, 0x0,
			0x2							};

	static public class BlockConfiguration {
		/**
		 * The maximum amount of chunks to manage
		 */
		public int		maxBlocks		= Integer.MAX_VALUE;
		/**
		 * The size of a block in bytes (uniform).
		 */
		public int		blockSize		= 4096;
		/**
		 * The amount of blocks to expand on-the fly
		 */
		public int		expandBlocks	= 1;
		/**
		 * Set this to true to like to expand the data container also physically.
		 */
		public boolean	expandPhysical	= false;

		public void read(DataInput dis) throws IOException {
			maxBlocks = dis.readInt();
			blockSize = dis.readInt();
			expandBlocks = dis.readInt();
			expandPhysical = dis.readBoolean();
		}

		public void write(DataOutput dos) throws IOException {
			dos.writeInt(maxBlocks);
			dos.writeInt(blockSize);
			dos.writeInt(expandBlocks);
			dos.writeBoolean(expandPhysical);
		}
	}

	/**
	 * Create and initialize or load block manager, depending on pre-installed files at the given folder
	 * 
	 * @param folder
	 *            the folder where to put the files
	 * @param keyspace
	 *            the name prefix of the files
	 * @param configuration
	 *            the block configuration
	 * @throws IOException 
	 */
	public BlockManager(File folder, String keyspace, BlockConfiguration configuration) throws IOException {
		mBlockConfiguration = configuration;
		mName = keyspace;
		mFileFolder = folder;
		mFileMeta = new File(folder,keyspace + "_bmeta.bin");
		mFileData = new File(folder,keyspace + "_bdata.bin");
		Filesystem.getInstance().lockRead(mFileFolder);
		Filesystem.getInstance().lockWrite(mFileMeta);
		Filesystem.getInstance().lockWrite(mFileData);
		mData = new RandomAccessFile(mFileData, "rw");
		mCData = mData.getChannel();
		mCurrentFileSize = mData.length();

		// Both caches are sized for exactly expandBlocks entries, so expand() and pushFreeBlocks()
		// only work when called with that many blocks; a larger count overruns the int array.
		mExpandCache = new byte[mBlockConfiguration.expandBlocks * 4];
		mExpandCacheI = new int[mBlockConfiguration.expandBlocks];
		mBlocksFree = new TreeSet<Integer>();

		if (!mFileMeta.exists()) {
			initEmpty();
		} else {
			load();
		}
	}

	/**
	 * Creates an empty block manager (meta)
	 */
	private void initEmpty() throws IOException {
		mFileMeta.delete();
		mMeta = new RandomAccessFile(mFileMeta, "rw");
		mMeta.write(VERSION);
		// A fresh meta file starts with one expansion, so mBlockCount and mFreeBlockCount are both
		// expandBlocks afterwards.
		expand(mBlockConfiguration.expandBlocks);
	}

	/**
	 * Loads a block manager from meta
	 */
	private synchronized void load() throws IOException {
		// just the fds
		mMeta = new RandomAccessFile(mFileMeta, "rw");
		byte[] v = new byte[4];
		// The first four bytes must match VERSION exactly or the file is refused.
		mMeta.read(v);
		if (!Arrays.equals(v, VERSION)) {
			throw new IOException("incompatible meta data");
		}

		mBlockCount = readTotalBlocks();
		mFreeBlockCount = readTotalFreeBlocks();
		// load whole free table
		byte[] freeTmp = new byte[mFreeBlockCount * 4];
		// Free-list entries start at byte 12 of the meta file, after the 4-byte version, the total
		// block count at 4 and the free count at 8; entry i sits at 12 + 4*i.
		mMeta.seek(12);
		mMeta.read(freeTmp);
		// alter structures
		int x = 0;
		for (int i = 0; i < mFreeBlockCount; i++, x += 4) {
			mBlocksFree.add(Lang.readInt(freeTmp, x));
		}

		if (mFreeBlockCount != mBlocksFree.size()) {
			throw new InternalError(mFreeBlockCount + " " + mBlocksFree.size());
		}
	}

	/**
	 * Writes total block count into specified meta file
	 */
	private void writeTotalBlocks(int totalBlocks) throws IOException {
		mMeta.seek(4);
		mMeta.writeInt(totalBlocks);
	}

	/**
	 * Reads total block count from specified meta file
	 * 
	 * @return
	 * @throws IOException
	 */
	private int readTotalBlocks() throws IOException {
		mMeta.seek(4);
		return mMeta.readInt();
	}

	/**
	 * Reads total free block count from specified meta file
	 * 
	 * @return
	 * @throws IOException
	 */
	private int readTotalFreeBlocks() throws IOException {
		mMeta.seek(8);
		return mMeta.readInt();
	}

	/**
	 * Writes total free block count to specified meta file
	 * 
	 * @param total
	 * @throws IOException
	 */
	private void writeTotalFreeBlocks(int total) throws IOException {
		mMeta.seek(8);
		mMeta.writeInt(total);
	}

	/**
	 * Takes a free block from the stack, writes the new free block count to the meta file and returns the block
	 * 
	 * @return
	 * @throws IOException
	 */
	private int pullFreeBlock() throws IOException {
		if (mFreeBlockCount == 0) {
			throw new IllegalArgumentException("cannot pull from empty free list");
		}

		// get current position
		mMeta.seek(12 + ((mFreeBlockCount - 1) * 4));
		// get free block
		int block = mMeta.readInt();

		// reduce freeBlockCount

		mFreeBlockCount--;
		// write new free block count
		writeTotalFreeBlocks(mFreeBlockCount);
		// remove block after fds update
		if (!mBlocksFree.remove(block)) {
			throw new InternalError("loaded block not in tracking list " + block);
		}
		if (mFreeBlockCount != mBlocksFree.size()) {
			throw new InternalError(mFreeBlockCount + " " + mBlocksFree.size());
		}
		// return the block
		return block;
	}

	/**
	 * Pushes a freed block to the stack and also marks it as free in table
	 * 
	 * @param block
	 * @throws IOException
	 */
	private void pushFreeBlock(int block) throws IOException {
		// set the position to new free block
		mMeta.seek(12 + (mFreeBlockCount * 4));
		// write the block index

		mMeta.writeInt(block);
		mBlocksFree.add(block);
		// increase free block count
		mFreeBlockCount++;
		// write new free blockcount
		writeTotalFreeBlocks(mFreeBlockCount);
		if (mFreeBlockCount != mBlocksFree.size()) {
			throw new InternalError(mFreeBlockCount + " " + mBlocksFree.size());
		}
	}

	/**
	 * Pushes freed blocks to stack and marks it as free in table
	 * 
	 * @param blocks
	 * @throws IOException
	 */
	private void pushFreeBlocks(int[] blocks) throws IOException {
		// The new free count is written before the entries themselves, so an interruption between
		// the two leaves a count that covers entries never written.
		writeTotalFreeBlocks(mFreeBlockCount + blocks.length);
		// set the position to new free block
		mMeta.seek(12 + (mFreeBlockCount * 4));
		// write the block index
		int j = 0;
		for (int i = 0; i < blocks.length; i++, j += 4) {
			Lang.writeInt(blocks[i], mExpandCache, j);
			mBlocksFree.add(blocks[i]);
		}
		// The whole cache is written regardless of blocks.length, which is why the array passed in
		// must be exactly expandBlocks long.
		mMeta.write(mExpandCache);
		// increase free block count
		mFreeBlockCount += blocks.length;
		if (mFreeBlockCount != mBlocksFree.size()) {
			throw new InternalError(mFreeBlockCount + " " + mBlocksFree.size());
		}
	}

	public void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode) {
		checkThrowState();
	}

	public synchronized void crashDown() throws Exception {
		mDestroyed = true;
		mData.close();
		mMeta.close();
		Filesystem.getInstance().unlockRead(mFileFolder);
		Filesystem.getInstance().unlockWrite(mFileMeta);
		Filesystem.getInstance().unlockWrite(mFileData);
	}

	private void checkThrowState() {
		if (mDestroyed) {
			throw new IllegalStateException("keymanager is already destroyed");
		}
	}

	/**
	 * Expands the underlying data stream
	 * 
	 * @param blocks
	 * @throws IOException
	 */
	public synchronized void expand(int blocks) throws IOException {

		// maxBlocks bounds the block count, e.g. 8 blocks plus 4 more with maxBlocks 10 is
		// rejected before any state changes.
		if (mBlockCount + blocks > mBlockConfiguration.maxBlocks) {
			throw new IOException("cannot expand to " + (mBlockCount + blocks) + " chunks which is more than allowed "
					+ mBlockConfiguration.maxBlocks);
		}

		// New blocks take the next indices in order, so with 8 blocks and expandBlocks 4 the
		// indices 8..11 become free.
		for (int i = 0; i < blocks; i++) {
			mExpandCacheI[i] = mBlockCount++;
		}

		pushFreeBlocks(mExpandCacheI);
		writeTotalBlocks(mBlockCount);

		if (mBlockConfiguration.expandPhysical) {
			throw new NotYetImplementedException();
		}

	}

	/**
	 * Allocates a new block
	 * 
	 * @return free block index
	 * @throws IOException 
	 */
	public synchronized int alloc() throws IOException {
		// pump up!
		if (mBlocksFree.size() == 0) {
			expand(mBlockConfiguration.expandBlocks);
		}

		// alloc'd
		int block = pullFreeBlock();
		return block;
	}

	public synchronized void free(int block) throws IOException {
		if (EXTENDED_BOUNDS_CHECK && block >= mBlockCount) {
			throw new IllegalArgumentException("block out of bounds " + block + " having total " + mBlockCount);
		}

		// Freeing an already free block is ignored so the same index is never pushed twice onto
		// the stack.
		if (mBlocksFree.contains(block)) {
			return;
		}
		pushFreeBlock(block);
	}

	public synchronized boolean isAllocated(Integer blockIdx) {
		// Indices outside 0..mBlockCount-1 count as not allocated instead of raising an error.
		if (blockIdx < 0 || blockIdx >= mBlockCount) {
			return false;
		}
		return !mBlocksFree.contains(blockIdx);

	}

	public int getBlockSize() {
		return mBlockConfiguration.blockSize;
	}

	private long getByteOffset(int blockIdx) {
		// The cast to long happens before multiplying so large indices do not overflow int, e.g.
		// block 600000 with 4096-byte blocks gives 2457600000.
		return blockIdx * (long) mBlockConfiguration.blockSize;
	}

	/**
	 * Writes at most length bytes from the specified byte array to the data stream at the offset position of the
	 * specified block.
	 * 
	 * @param blockIdx
	 *            the block index
	 * @param offset
	 *            the offset relative to the blocks byte offset where to begin the write.
	 * @param bytes
	 *            the bytes to write
	 * @param offsetSrc
	 *            the offset where in the source byte array to begin
	 * @param length
	 *            the amount of bytes to write. It is only a contract, that not more bytes than length will be written.
	 */
	public synchronized void write(int blockIdx, int offset, byte[] bytes, int offsetSrc,
			int length) throws IOException {
		if (blockIdx < 0 || blockIdx > mBlockCount) {
			throw new IllegalArgumentException("blockIdx is out of bounds " + blockIdx + " having max " + mBlockCount);
		}
		if (offsetSrc < 0 || offsetSrc > bytes.length) {
			throw new IllegalArgumentException(
					"offset in buffer is out of buffer size " + offsetSrc + " but buffer length is " + bytes.length);
		}
		if (offsetSrc + length > bytes.length) {
			throw new IllegalArgumentException("offset in buffer (" + offsetSrc + ") and length (" + length
					+ ") exceeds buffer size " + bytes.length);
		}
		Integer iblockIdx = blockIdx;
		if (mBlocksFree.contains(iblockIdx)) {
			throw new IllegalArgumentException("blockIdx is free " + blockIdx);
		}
		mData.seek(getByteOffset(blockIdx) + offset);
		mData.write(bytes, offsetSrc, length);

	}

	public synchronized void read(int blockIdx, int offset, byte[] bytes, int offsetDest,
			int length) throws IOException {
		if (blockIdx < 0 || blockIdx > mBlockCount) {
			throw new IllegalArgumentException("blockIdx is out of bounds " + blockIdx + " having max " + mBlockCount);
		}
		if (offsetDest < 0 || offsetDest > bytes.length) {
			throw new IllegalArgumentException(
					"offset in buffer is out of buffer size " + offsetDest + " but buffer length is " + bytes.length);
		}
		if (offsetDest + length > bytes.length) {
			throw new IllegalArgumentException("offset in buffer (" + offsetDest + ") and length (" + length
					+ ") exceeds buffer size " + bytes.length);
		}

		Integer iblockIdx = blockIdx;
		if (mBlocksFree.contains(iblockIdx)) {
			throw new IllegalArgumentException("blockIdx is free " + blockIdx);
		}

		mData.seek(getByteOffset(blockIdx) + offset);
		int readed = mData.read(bytes, offsetDest, length);
		// A short read means the block lies past the end of the data file, which is not grown when
		// blocks are allocated; the unread rest of the requested range is then zero-filled.
		if (readed != length) {
			if (CLEAR_BUFFER_WHEN_READ_OVER_EOF) {
				for (int i = offsetDest + Math.max(readed, 0), m = offsetDest + length; i < m; i++) {
					bytes[i] = 0;
				}
			}
		}
	}

	/**
	 * This variant skips the bounds and free-block checks and is not synchronized; it relies on
	 * FileChannel positional writes, which leave the file pointer untouched.
	 */
	public void write(int blockIdx, int offset, ByteBuffer buffer, int offsetSrc, int length) throws IOException {
		((Buffer) buffer).clear();
		((Buffer) buffer).position(offsetSrc);
		((Buffer) buffer).limit(offsetSrc+length);
		// The buffer's position and limit frame exactly length bytes starting at offsetSrc.
		mCData.write(buffer, getByteOffset(blockIdx) + offset);
	}

	public void read(int blockIdx, int offset, ByteBuffer buffer, int offsetSrc, int length) throws IOException {
		((Buffer) buffer).clear();
		((Buffer) buffer).position(offsetSrc);
		((Buffer) buffer).limit(offsetSrc+length);
		mCData.read(buffer, getByteOffset(blockIdx) + offset);
		
	}


	@Override
	public boolean persistenceComplete() {
		// nothing to do when we are write through run
		return true;
	}

	@Override
	public synchronized void persistenceFlush() throws IOException {
		mData.getFD().sync();
		mMeta.getFD().sync();
	}

	@Override
	public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean shutdown) {
		return GCD.submit("bm_todo", new ProgressCallable<FutureProgress, Boolean>() {

			@Override
			public Boolean call() throws Exception {
				return true;
			}

		});

	}

	@Override
	public synchronized void destroy() throws Exception {
		if (mDestroyed) {
			return;
		}
		// Both descriptors are synced before closing the data file; unlike crashDown, the meta
		// file is left open here.
		persistenceFlush();
		if (mSyncFilesystem) {
			mData.getFD().sync();
		}
		mData.close();
		Filesystem.getInstance().unlockRead(mFileFolder);
		Filesystem.getInstance().unlockWrite(mFileMeta);
		Filesystem.getInstance().unlockWrite(mFileData);
		mDestroyed = true;
	}

	/******************************************
	 * debug functions
	 ******************************************/

	/**
	 * 
	 * @return a full copy of the blocks marked as free
	 */
	public synchronized List<Integer> getDebugFreeBlocks() {
		return new ArrayList<Integer>(mBlocksFree.descendingSet());
	}

	public synchronized List<Integer> getDebugFreeBlocksMarked() {
		List<Integer> ret = new ArrayList<Integer>();
		return ret;
	}

	public synchronized int getDebugAllocatedBlocks() {
		return mBlockCount;
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	/**
	 * Running destroy from finalization releases the filesystem locks if the owner never did.
	 */
	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	private String dumpShortInfo() {
		return "blocks: " + mBlockCount + " freeBlocks: " + mBlocksFree.size();
	}

	/******************************************
	 * private debug utils
	 ******************************************/

	private void log(String msg) {
		System.out.println(getClass().getName() + "(" + mName + "): " + msg);
	}

}
