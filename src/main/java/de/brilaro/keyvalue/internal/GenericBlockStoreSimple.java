/*
 * Stores variable-size blobs on two BlockManager stores: an inode table with one 1024-byte record
 * per blob index, and a data store of fixed-size blocks. Each inode record holds the blob size,
 * its CRC32 and the ordered addresses of the data blocks that hold the blob. A write buffers the
 * whole blob in memory; only when the stream is closed are data blocks allocated and filled, the
 * inode rewritten and the old blocks freed. A read loads every block of a blob, checks the CRC32
 * against the inode and serves the bytes from memory. One shared data buffer and one shared inode
 * buffer are reused across calls, and a nested request for either throws InternalError.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.ByteArrayOutputStream;
import std.Lang;
import de.brilaro.core.lang.Function;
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
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

/**
 * a simple data storage which uses CRC32 and does not support partial data access. That means, whenever data is fetched, the full
 * cluster is used to calculate the CRC32 to be matching with the CRC32 stored in the INode
 */
@SuppressWarnings("unchecked")
public class GenericBlockStoreSimple implements IPersistence {

    /**
     * the default size of an INode-block
     */
    private static final int INODES_SIZE_BYTES = 1024;

    /**
     * When set, INode.read and INode.write throw InternalError if a positive blob size comes with
     * an empty block list.
     */
    private static final boolean INTERNAL_CHECKS = true;
    private static final boolean DEBUG = false;

    /**
     * mInodes keeps one record per blob index; mData keeps the blob contents that those records
     * point to.
     */
    private BlockManager mInodes;
    private BlockManager mData;

    /**
     * A single checksum instance serves reads, validation and writes, so every use resets it
     * first.
     */
    private CRC32 mCRC32 = new CRC32();
    /**
     * Scratch inode loaded by create, delete, validate and read; the context returned by read
     * keeps referring to it, so its getSize, getCRC32 and getAsInputStream see whatever inode was
     * last loaded into it.
     */
    private INode mTmpNode = new INode(-1);
    private FlushHelper mFlushHelper;

    /**
     * A reusable array plus a flag: the get methods set inUse and throw if it is already set, and
     * the return methods clear it, so every get must be paired with a return.
     */
    private static class BlobBuffer {
        boolean inUse;
        byte[] buffer;
    }

    /**
     * The data buffer is created lazily and only ever grows to the largest blob requested; the
     * inode buffer is sized once to the inode block size.
     */
    private BlobBuffer mBufferData;
    private BlobBuffer mBufferInode;

    /**
     * create a new blockstore
     *
     * @param basedir the directory of the blockstore
     * @param config  the config to use for the blockstore itself. Number of blocks and physical expansion will be used to
     *                configure the underlying inodes store
     * @throws IOException
     */
    public GenericBlockStoreSimple(final File basedir, final BlockManager.BlockConfiguration config) throws IOException {


        // The inode store uses 1024-byte blocks, grows 8 blocks at a time, and takes maxBlocks and
        // expandPhysical from the data store's configuration.
        BlockManager.BlockConfiguration cfgInodes = new BlockManager.BlockConfiguration();
        cfgInodes.expandBlocks = 8;

        cfgInodes.blockSize = INODES_SIZE_BYTES;
        cfgInodes.maxBlocks = config.maxBlocks;
        cfgInodes.expandPhysical = config.expandPhysical;

        mInodes = new BlockManager(basedir, "inodes", cfgInodes);
        mData = new BlockManager(basedir, "blocks", config);

        // Neither store flushes on its own; the FlushHelper decides when its callback runs
        // persistenceFlush, and setCommitMode changes the helper's mode, not the stores'.
        mInodes.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
        mData.setCommitMode(KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER);
        mFlushHelper = new FlushHelper(basedir.getName(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                persistenceFlush();
                return null;
            }
        });
    }

    @Override
    public boolean persistenceComplete() {
        // Complete only when both the data store and the inode store report complete.
        return mData.persistenceComplete() && mInodes.persistenceComplete();
    }

    /**
     * Data blocks are flushed before the inode table; synchronized so a flush never interleaves
     * with the other synchronized operations of this store.
     */
    @Override
    public synchronized void persistenceFlush() throws Exception {
        mData.persistenceFlush();
        mInodes.persistenceFlush();
    }

    public synchronized void crashDown() throws Exception {
        mData.crashDown();
        mInodes.crashDown();
    }

    public void setCommitMode(KeyspacePropertiesBuilder.FlushMode mode) {
        mFlushHelper.setFlushMode(mode);
    }

    /**
     * The inode scan runs first; because of the short-circuit && a false result from it skips the
     * data scan entirely, and both scans block on get inside the submitted task.
     */
    @Override
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(final boolean repair) {
        return GCD.submit("todo", new ProgressCallable<FutureProgress, Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return mInodes.persistenceScan(repair).get() && mData.persistenceScan(repair).get();
            }
        });
    }

    /**
     * Thrown by a write stream's close when a blob needs more data blocks than one inode record
     * may address.
     */
    public static class INodeBlockAddressOverflow extends IOException {
        public INodeBlockAddressOverflow(String message) {
            super(message);
        }
    }

    /**
     * A read context that also exposes the CRC32 stored in the inode.
     */
    public static interface IReadContextCRC32 extends IReadContext {
        int getCRC32();
    }

    /**
     * getWrittenBytes and getCRC32 describe the blob only after its output stream has been closed.
     */
    public static interface IWriteContextWritten extends IWriteContext {
        int getWrittenBytes();

        /**
         * gets the crc32 after the write operation
         *
         * @return
         */
        int getCRC32();
    }

    /**
     * In-memory form of one inode record; blocks is null only after clear, and read always
     * replaces it with a fresh list.
     */
    private static class INode {
        int inodeIdx;
        int blobSize;
        LinkedList<Integer> blocks;
        int crc32;


        public INode(int inodeIdx) {
            this.inodeIdx = inodeIdx;
        }

        /**
         * Read inode from a compatible byte array: blob size, block count, crc32 and the block addresses.
         *
         * @param data
         */
        public void read(byte[] data) {
            // Record layout: bytes 0-3 blob size, 4-7 block count, 8-11 CRC32, then 4 bytes per
            // block address from offset 12; a blob in 2 blocks uses 20 bytes, and an all-zero
            // header reads back as an empty blob with no blocks.
            int offset = 0;
            blobSize = Lang.readInt(data, offset);
            int blockCount = Lang.readInt(data, offset + 4);
            crc32 = Lang.readInt(data, offset + 8);
            offset += 12;
            blocks = new LinkedList<Integer>();
            for (int i = 0; i < blockCount; i++) {
                int blockAddr = Lang.readInt(data, offset);
                offset += 4;
                blocks.add(blockAddr);
            }

            // internal check
            if (INTERNAL_CHECKS) {
                if (blobSize > 0 && blocks.size() == 0) {
                    throw new InternalError("blobSize is " + blobSize + " but got no blocks");
                }
            }
        }

        /**
         * Writes the compatible data to the given byte array. if the INode is not even
         * initialized, one can just write zeros
         *
         * @param data
         */
        public void write(byte[] data) {
            // Only the 12-byte header is written here, so older addresses may remain after it, but
            // the count of 0 makes read ignore them.
            if (blocks == null) {
                Lang.writeInt(0, data, 0);
                Lang.writeInt(0, data, 4);
                Lang.writeInt(0, data, 8);

            } else {
                Lang.writeInt(blobSize, data, 0);
                Lang.writeInt(blocks.size(), data, 4);
                Lang.writeInt(crc32, data, 8);

                int offset = 12;
                for (int i = 0; i < blocks.size(); i++) {
                    Lang.writeInt(blocks.get(i), data, offset);
                    offset += 4;
                }
            }

            // internal check
            if (INTERNAL_CHECKS) {
                // With blocks null this check relies on blobSize being 0, so the && stops before
                // blocks.size() is called.
                if (blobSize > 0 && blocks.size() == 0) {
                    throw new InternalError("blobSize is " + blobSize + " but got no declared blocks");
                }
            }

        }

        /**
         * Resets to an empty blob and serialises it into dst; blobSize is zeroed before write so
         * the internal check passes with a null block list.
         */
        public void clear(byte[] dst) {
            blocks = null;
            blobSize = 0;
            write(dst);
        }

        @Override
        public String toString() {
            return "INode [inodeIdx=" + inodeIdx + ", blobSize=" + blobSize
                    + ", blocks=" + blocks + "]";
        }
    }

    /**
     * Hands out the shared data array, grown to at least initSize but never shrunk, so it may be
     * longer than requested and hold earlier contents; a second request before a return throws
     * InternalError.
     */
    private byte[] getThreadDataBuffer(int initSize) {
        if (mBufferData == null) {
            mBufferData = new BlobBuffer();
            mBufferData.buffer = new byte[initSize];
        }
        if (mBufferData.inUse) {
            throw new InternalError("cannot use single buffer subsequently");
        }
        if (mBufferData.buffer.length < initSize) {
            mBufferData.buffer = new byte[initSize];
        }
        mBufferData.inUse = true;
        return mBufferData.buffer;
    }

    private void returnThreadDataBuffer() {
        mBufferData.inUse = false;
    }

    /**
     * Takes the new buffer (not that one from getThreadBuffer!) as the new, but returns
     * the old buffer immediately
     *
     * @param newBuffer
     */
    private void returnThreadDataBuffer(byte[] newBuffer) {
        // Adopts newBuffer as the shared data array, so a write stream that outgrew the array
        // leaves its larger array for later calls.
        mBufferData.inUse = false;
        mBufferData.buffer = newBuffer;
    }

    /**
     * Hands out the shared inode-sized array; it must be returned before any other method asks for
     * it.
     */
    private byte[] getINodeBuffer() {
        if (mBufferInode == null) {
            mBufferInode = new BlobBuffer();
            mBufferInode.buffer = new byte[mInodes.getBlockSize()];
        }
        if (mBufferInode.inUse) {
            throw new InternalError("cannot use multiple inodes buffer subsequently");
        }
        mBufferInode.inUse = true;
        return mBufferInode.buffer;
    }

    private void returnINodeBuffer() {
        mBufferInode.inUse = false;
    }

    /**
     * Allocates an inode index and stores an empty record in it, so a fresh blob reads as size 0
     * with CRC32 0 and no blocks.
     */
    public synchronized int create() throws IOException {
        Integer idx = mInodes.alloc();
        byte[] tmp = getINodeBuffer();
        try {
            mTmpNode.inodeIdx = idx;
            mTmpNode.clear(tmp);
            mInodes.write(idx, 0, tmp, 0, tmp.length);
            return idx;
        } finally {
            returnINodeBuffer();
        }
    }

    public synchronized boolean exists(int inodeIndex) {
        return mInodes.isAllocated(inodeIndex);
    }

    /**
     * Frees every data block listed in the record, then the inode itself; the result is always
     * true, and a failed read or free surfaces as IOException instead.
     */
    public synchronized boolean delete(int inodeIndex) throws IOException {
        byte[] tmp = getINodeBuffer();
        try {
            mInodes.read(inodeIndex, 0, tmp, 0, tmp.length);
            mTmpNode.inodeIdx = inodeIndex;
            mTmpNode.read(tmp);
            for (int i = 0; i < mTmpNode.blocks.size(); i++) {
                mData.free(mTmpNode.blocks.get(i));
            }
            mInodes.free(inodeIndex);
            return true;
        } finally {
            returnINodeBuffer();
        }


    }

    private void log(String txt) {
        System.err.println(getClass().getName() + ": " + txt);
    }

    /**
     * Checks every allocated inode: first that each listed data block is still allocated, then
     * that the stored CRC32 matches the data; with autocorrect, a failing inode and its blocks are
     * deleted.
     */
    public synchronized boolean scrub(boolean autocorrect) throws IOException {
        log("scrubbing...");
        //re-read crc32 based on block location

        byte[] tmpRead = new byte[mInodes.getBlockSize()];
        // The loop reads into its own array rather than the shared inode buffer because validate
        // and delete each take that buffer during the iteration.
        for (int i = 0; i < mInodes.getDebugAllocatedBlocks(); i++) {
            if (mInodes.isAllocated(i)) {
                mInodes.read(i, 0, tmpRead, 0, tmpRead.length);
                INode node = new INode(i);
                node.read(tmpRead);
                log("inode " + i + " has " + node.blocks.size() + " blocks for " + node.blobSize + " bytes:");
                boolean error = false;
                Iterator<Integer> it = node.blocks.iterator();
                while (it.hasNext()) {
                    int idx = it.next();
                    if (!mData.isAllocated(idx)) {
                        log("---> not allocated: " + idx);
                        error = true;
                    } else {
                        log("   block exists " + idx);
                    }
                }

                // A missing block under autocorrect deletes the inode at once, without a CRC
                // check; without autocorrect the CRC is still checked below.
                if (autocorrect && error) {
                    log("deleting inode " + i);
                    delete(i);
                } else {
                    //OK, lets check the CRC32

                    long crcs = validate(i);
                    // validate packs the stored CRC32 into the first int and the recomputed one
                    // into the second, so unequal halves mean the data no longer matches its
                    // record.
                    int highInt = Lang.asFirstInt(crcs);
                    int lowInt = Lang.asSecondInt(crcs);
                    if (highInt != lowInt) {
                        log("fail: datacorruption detected for data of inode " + i + " (" + highInt + " vs " + lowInt + ")");
                        error = true;
                    } else {
                        log("ok: data blocks verified");
                    }


                    if (autocorrect && error) {
                        log("deleting inode " + i);
                        delete(i);
                    }
                }
            }
        }
        log("scrub complete");
        // The result is false on every path; findings are reported only through the log.
        return false;
    }

    /**
     * Holds the inode buffer while Blocks.crc32 holds the data buffer; the two are separate, so
     * this nesting does not trip either in-use check.
     */
    public synchronized long validate(int inodeIndex) throws IOException {
        byte[] tmp = getINodeBuffer();
        try {
            mInodes.read(inodeIndex, 0, tmp, 0, tmp.length);

            mTmpNode.inodeIdx = inodeIndex;
            mTmpNode.read(tmp);
            Blocks blocks = new Blocks(mTmpNode);
            int crc32 = blocks.crc32(mData);
            // stored crc32 in the first int, recomputed crc32 in the second
            return Lang.asLong(mTmpNode.crc32, crc32);


        } finally {
            returnINodeBuffer();
        }
    }

    /**
     * Reads and writes a blob as a whole through the block list of one INode.
     */
    private class Blocks {
        private INode node;

        public Blocks(INode node) {
            this.node = node;
        }

        public void read(BlockManager manager, long position,
                         ByteBuffer buffer, int start, int length) {
            throw new NotYetImplementedException();
        }

        public InputStream createInputStream(BlockManager manager)
                throws IOException {
            //make simple sanity check
            int numBlocksForData = (int) Math.ceil((double) node.blobSize
                    / (double) manager.getBlockSize());
            // The list must have exactly ceil(blobSize / blockSize) entries: a 10000-byte blob
            // with 4096-byte blocks needs 3, and an empty blob needs 0.
            if (numBlocksForData != node.blocks.size()) {
                throw new InternalError(numBlocksForData + " blocks needed for size " + node.blobSize + " but got " + node.blocks.size());
            }

            if (node.blobSize > 0 && node.blocks.size() == 0) {
                throw new InternalError("blobsize is " + node.blobSize + " not blocklist");
            }

            // The data buffer stays marked in use after this method returns; it is released when
            // the stream is closed, or below if a read fails or the CRC does not match.
            final byte[] data = getThreadDataBuffer(node.blobSize);
            // The array may be longer than the blob and still hold bytes from an earlier call, so
            // it is cleared first.
            Arrays.fill(data, (byte) 0);
            Iterator<Integer> itBlocks = node.blocks.iterator();
            int bytesRead = 0;
            int bytesLeft = node.blobSize;
            while (itBlocks.hasNext()) {
                int blockIdx = itBlocks.next();
                // Every block but the last is read in full; for 10000 bytes in 4096-byte blocks
                // the reads are 4096, 4096 and 1808 bytes.
                int availableBlockSize = Math.min(bytesLeft,
                        manager.getBlockSize());
                try {
                    manager.read(blockIdx, 0, data, bytesRead, availableBlockSize);
                } catch (IOException e) {
                    // No stream exists yet that could release the buffer on close.
                    returnThreadDataBuffer();
                    throw e;
                }
                bytesRead += availableBlockSize;
                bytesLeft -= availableBlockSize;
            }

            mCRC32.reset();
            mCRC32.update(data, 0, node.blobSize);
            int chk = (int) mCRC32.getValue();
            // On a mismatch no stream is handed out, so the buffer is released here before the
            // exception.
            if (chk != node.crc32) {

                returnThreadDataBuffer();

                throw new IOException("CRC32 mismatch between block data and inode crc");
            }


            // The stream covers only blobSize bytes of the possibly longer array; the caller must
            // close it before another read, validation or write stream can take the data buffer.
            return new ByteArrayInputStream(data, 0, node.blobSize) {
                @Override
                public void close() throws IOException {
                    super.close();
                    returnThreadDataBuffer();
                }
            };

        }

        /**
         * Reads the blocks just as createInputStream does but only returns the computed CRC32
         * without comparing it, and releases the data buffer in finally even when a block read
         * fails.
         */
        public int crc32(BlockManager manager) throws IOException {
            //make simple sanity check
            int numBlocksForData = (int) Math.ceil((double) node.blobSize
                    / (double) manager.getBlockSize());
            if (numBlocksForData != node.blocks.size()) {
                throw new InternalError(numBlocksForData + " blocks needed for size " + node.blobSize + " but got " + node.blocks.size());
            }

            if (node.blobSize > 0 && node.blocks.size() == 0) {
                throw new InternalError("blobsize is " + node.blobSize + " not blocklist");
            }

            final byte[] data = getThreadDataBuffer(node.blobSize);
            try {
                Arrays.fill(data, (byte) 0);
                Iterator<Integer> itBlocks = node.blocks.iterator();
                int bytesRead = 0;
                int bytesLeft = node.blobSize;
                while (itBlocks.hasNext()) {
                    int blockIdx = itBlocks.next();
                    int availableBlockSize = Math.min(bytesLeft,
                            manager.getBlockSize());
                    manager.read(blockIdx, 0, data, bytesRead, availableBlockSize);
                    bytesRead += availableBlockSize;
                    bytesLeft -= availableBlockSize;
                }

                mCRC32.reset();
                mCRC32.update(data, 0, node.blobSize);
                return (int) mCRC32.getValue();
            } finally {
                returnThreadDataBuffer();
            }


        }

        public void write(BlockManager manager, long position,
                          ByteBuffer buffer, int start, int length) {
            throw new NotYetImplementedException();
        }

        /**
         * Takes the data buffer, sized to the blob's current size, and keeps it until the stream
         * is closed; the block list is replaced by an empty one that close fills with newly
         * allocated addresses.
         */
        public OutputStream createOutputStream(final BlockManager data,
                                               final Function<INode, Void> allocatedBlocksCallback) {
            byte[] backbuffer = getThreadDataBuffer(node.blobSize);

            node.blocks = new LinkedList<Integer>();
            return new ByteArrayOutputStream(backbuffer) {
                private boolean mClosed;

                @Override
                public void close() throws IOException {
                    // A second close returns at once, so blocks are written and the buffer
                    // returned only once.
                    if (mClosed) {
                        return;
                    }
                    super.close();
                    mClosed = true;


                    //FIXME: data should be put together into a buffered output stream
                    boolean reuseBackbuffer = backbufferAvailable();
                    // src holds the written bytes: the stream's own buffer while it still uses the
                    // original array, otherwise the array from toByteArray, which becomes the
                    // shared buffer afterwards.
                    byte[] src;
                    if (reuseBackbuffer) {
                        src = buffer;
                    } else {
                        src = toByteArray();
                    }

                    try {
                        int srcPos = 0;
                        int size = getSize();
                        int numBlocks = (int) Math.ceil((double) size / (double) data.getBlockSize());
                        // With 1024-byte inode blocks this allows (1024 - 8) / 8 = 127 blocks;
                        // 600000 bytes in 4096-byte blocks need 147, so the write fails before any
                        // block is allocated, and finally still returns the buffer.
                        int maxAddrBlocks = (mInodes.getBlockSize() - 8) / 8;

                        if (numBlocks > maxAddrBlocks) {
                            //todo need indirect layering here
                            throw new INodeBlockAddressOverflow("needing " + numBlocks + " blocks but can only address " + (maxAddrBlocks)
                                    + ". total blob-size is " + size + ". To avoid this, increase either the INode-block-size or the data-block-size.");
                        }
                        // The checksum covers exactly the size bytes written, matching what
                        // createInputStream recomputes over blobSize bytes.
                        mCRC32.reset();
                        mCRC32.update(src, 0, size);
                        int numbytesWritten = 0;

                        try {
                            // One block is allocated and written per step, in blob order, so the
                            // list order is the read order; a 10000-byte blob with 4096-byte
                            // blocks writes 4096, 4096 and 1808 bytes.
                            for (int i = 0; i < numBlocks; i++) {
                                Integer blockAddr = data.alloc();
                                node.blocks.add(blockAddr);
                                int availableBlockSize = Math.min(size - numbytesWritten,
                                        data.getBlockSize());
                                data.write(blockAddr, 0, src, srcPos, availableBlockSize);
                                srcPos += availableBlockSize;
                                numbytesWritten += availableBlockSize;
                            }
                        } catch (IOException e) {
                            // The blocks allocated so far belong to no inode, so they are freed.
                            for (Integer blockAddr : node.blocks) {
                                data.free(blockAddr);
                            }
                            throw e;
                        }
                        // Size and CRC32 are set only after every block has been written; the
                        // callback then persists the node and frees the blocks it replaces.
                        node.blobSize = numbytesWritten;
                        node.crc32 = (int) mCRC32.getValue();

                        //set inode data and persist
                        allocatedBlocksCallback.apply(node);
                    } finally {
                        // When toByteArray produced a new array, that array becomes the shared
                        // data buffer.
                        if (reuseBackbuffer) {
                            returnThreadDataBuffer();
                        } else {
                            returnThreadDataBuffer((byte[]) src);
                        }
                    }
                }
            };

        }
    }

    /**
     * Supports only whole-blob reads through getAsInputStream; random-access read and getAsFile
     * throw UnsupportedDataAccessException.
     */
    public synchronized IReadContextCRC32 read(final int inodeIndex) throws IOException {
        byte[] tmp = getINodeBuffer();
        try {
            mInodes.read(inodeIndex, 0, tmp, 0, tmp.length);

            mTmpNode.inodeIdx = inodeIndex;
            mTmpNode.read(tmp);

            return new IReadContextCRC32() {

                @Override
                public void read(long position, ByteBuffer buffer, int start, int length) throws IOException,
                        UnsupportedDataAccessException, BufferOverflowException {
                    throw new UnsupportedDataAccessException();

                }

                @Override
                public long getSize() throws IOException {
                    return mTmpNode.blobSize;
                }

                @Override
                public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {
                    // Each call builds a new Blocks, so the data is re-read and its CRC32
                    // re-checked every time.
                    Blocks blocks = new Blocks(mTmpNode);
                    return blocks.createInputStream(mData);
                }

                @Override
                public File getAsFile() throws IOException, UnsupportedDataAccessException {
                    throw new UnsupportedDataAccessException();
                }

                @Override
                public boolean supportsRead() {
                    return true;
                }

                @Override
                public boolean supportsFile() {
                    return false;
                }

                @Override
                public boolean supportsInputStream() {
                    return true;
                }

                @Override
                public int getCRC32() {
                    return mTmpNode.crc32;
                }


            };
        } finally {
            returnINodeBuffer();
        }
    }

    /**
     * oldNode and newNode start from the same record: oldNode keeps the old addresses to free
     * later, while newNode receives the new block list and CRC when the stream is closed.
     */
    public synchronized IWriteContextWritten write(final int inodeIndex)
            throws IOException {
        // This buffer is returned in the finally block. The write callback takes it again, under
        // the store's lock, when the stream is closed.
        final byte[] tmp = getINodeBuffer();

        try {
            mInodes.read(inodeIndex, 0, tmp, 0, tmp.length);
            final INode oldNode = new INode(inodeIndex);
            final INode newNode = new INode(inodeIndex);
            oldNode.read(tmp);
            newNode.read(tmp);

            return new IWriteContextWritten() {

                @Override
                public void write(long position, ByteBuffer buffer, int start,
                                  int length) throws IOException, UnsupportedDataAccessException {
                    throw new NotYetImplementedException();
                }

                @Override
                public OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException {
                    Blocks blocks = new Blocks(newNode);
                    return blocks.createOutputStream(mData, new Function<INode, Void>() {
                        @Override
                        public Void apply(INode node) {
                            // The stream may be closed after write has returned, so the callback
                            // takes the store's lock itself; the new record is written before the
                            // old blocks are freed, so the stored inode never lists freed blocks,
                            // and the IOException is wrapped because apply cannot throw it.
                            synchronized (GenericBlockStoreSimple.this) {
                                byte[] tmp = getINodeBuffer();
                                try {
                                    node.write(tmp);
                                    mInodes.write(node.inodeIdx, 0, tmp, 0, tmp.length);
                                    //free old blocks
                                    while (oldNode.blocks.size() > 0) {
                                        Integer addr = oldNode.blocks.remove();
                                        mData.free(addr);
                                    }

                                    return null;

                                } catch (IOException e) {
                                    throw new RuntimeException(e);
                                } finally {
                                    returnINodeBuffer();
                                }
                            }
                        }
                    });
                }

                @Override
                public File getAsFile() throws IOException, UnsupportedDataAccessException {
                    throw new UnsupportedDataAccessException();
                }

                @Override
                public boolean supportsWrite() {
                    return true;
                }

                @Override
                public boolean supportsFile() {
                    return false;
                }

                // The requested size is ignored; the stream's buffer grows as bytes are written.
                @Override
                public void prepare(long bytes) throws IOException {

                }

                @Override
                public boolean supportsOutputStream() {
                    return true;
                }

                @Override
                public int getWrittenBytes() {
                    // Before the stream is closed this reports the old blob's size, since newNode
                    // was read from the existing record; afterwards it reports the bytes just
                    // written.
                    return newNode.blobSize;
                }

                @Override
                public int getCRC32() {
                    return newNode.crc32;
                }


            };
        } finally {
            returnINodeBuffer();
        }

    }

    /**
     * Returns the inode store, not the data store.
     */
    public BlockManager getDebugStore() {
        return mInodes;
    }

    @Override
    public void finalize() throws Throwable {
        // Destroys both stores when the object is finalised.
        destroy();
        super.finalize();
    }

    @Override
    public synchronized void destroy() throws Exception {
        // The flush helper is stopped before either store is destroyed.
        mFlushHelper.destroy();
        mInodes.destroy();
        mData.destroy();
    }

    @Override
    public boolean isDestroyed() {
        // Reports destroyed as soon as either store is.
        return mInodes.isDestroyed() || mData.isDestroyed();
    }
}
