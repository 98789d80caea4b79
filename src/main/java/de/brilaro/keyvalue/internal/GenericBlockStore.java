/*
 * Stores variable-length blobs on disk as numbered inodes, using two BlockManagers: one holds
 * fixed-size inode records, the other holds the blob data in equal-sized blocks. An inode record
 * lists its blob size and the addresses of the data blocks that hold the blob. All reads and
 * writes go through a BlockTransaction, which locks inodes by index, records allocations, updates
 * and deletions, and applies or undoes them in commit or rollback under the store's monitor. Blob
 * contents pass through one reusable byte array per thread, which Blocks takes and returns around
 * each stream. Flushing both managers is left to persistenceFlush, which the FlushHelper is given
 * as a callable.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.concurrent.ReentrantReadWriteLockManager;
import de.brilaro.core.io.ByteArrayOutputStream;
import std.Lang;
import de.brilaro.core.lang.Function;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.lang.Pair;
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
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class GenericBlockStore implements IPersistence {

  /**
   * When true, the thread-buffer helpers set and clear the inUse flags; every such set or clear is
   * guarded by this constant.
   */
  private static final boolean INTERNAL_CHECKS = true;
  /**
   * Byte size of one inode record; with the 8-byte header the output stream's address check allows
   * (1024 - 8) / 8 = 127 data blocks per blob.
   */
  private static final int INODES_SIZE_BYTES = 1024;
  private static final boolean DEBUG = false;
  private BlockManager mInodes;
  private BlockManager mData;

  /**
   * Per-thread scratch arrays: mBlockBuffer holds whole blob contents, mInodeBuffer holds one
   * serialized inode record.
   */
  private ThreadLocal<BlobBuffer> mBlockBuffer;
  private ThreadLocal<BlobBuffer> mInodeBuffer;
  /**
   * Read/write locks keyed by inode index, taken by transaction read and write contexts and while
   * inode records are rewritten or deleted.
   */
  private ReentrantReadWriteLockManager<Integer> mInodeLocking;

  private FlushHelper mFlushHelper;

  /**
   * Creates and opens the file-system underlying this block store. The inodes use their own fixed block size and expansion, only
   * maxBlocks and expandPhysical of the given config are applied to them.
   */
  public GenericBlockStore( File dir, BlockManager.BlockConfiguration config ) throws IOException {
    // The inode manager gets its own block size and expansion step; only maxBlocks and
    // expandPhysical are copied from the caller's config.
    BlockManager.BlockConfiguration iNodeConf = new BlockManager.BlockConfiguration();
    iNodeConf.expandBlocks = 8;
    iNodeConf.blockSize = INODES_SIZE_BYTES;
    iNodeConf.maxBlocks = config.maxBlocks;
    iNodeConf.expandPhysical = config.expandPhysical;

    mInodes = new BlockManager( dir, "inodes", iNodeConf );
    mData = new BlockManager( dir, "blocks", config );
    mBlockBuffer = new ThreadLocal<BlobBuffer>();
    mInodeBuffer = new ThreadLocal<BlobBuffer>();
    mInodeLocking = new ReentrantReadWriteLockManager<Integer>();
    // Neither manager flushes on its own; flushing both happens in persistenceFlush.
    mInodes.setCommitMode( KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER );
    mData.setCommitMode( KeyspacePropertiesBuilder.FlushMode.FLUSH_NEVER );
    mFlushHelper = new FlushHelper( dir.getName(), new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        persistenceFlush();
        return null;
      }
    } );
  }

  @Override
  public boolean persistenceComplete() {
    return mData.persistenceComplete() && mInodes.persistenceComplete();
  }
  
  @Override
  public void persistenceFlush() throws Exception {
    // Data blocks are flushed before inode records, so records that point to new blocks reach disk
    // after the block contents.
    mData.persistenceFlush();
    mInodes.persistenceFlush();
  }

  /**
   * Assuming the last write call (even partial) was interrupted due to whatever reasons, assume that any influenced I/O was cancelled but
   * lazy flushed. Note that this may shutdown the entire store destructively until {@link #persistenceScan(boolean)} is called with
   * repair. This is like a soft-reset of the instance.
   */
  public synchronized void crashDown() throws Exception {
    mData.crashDown();
    mInodes.crashDown();
  }

  /**
   * The transaction allows exclusive access on block and inode level with a two phase commit paradigm.
   */
  public BlockTransaction transactionStart() {
    return new BlockTransaction();
  }

  private static class BlobBuffer {
    byte[] buffer;
    boolean inUse;
  }

  @Override
  public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan( final boolean repair ) {
    return GCD.submit( "todo", new ProgressCallable<FutureProgress, Boolean>() {

      @Override
      public Boolean call() throws Exception {
        // The inode scan runs first and each get() blocks until its scan ends; because of &&, the
        // data scan is skipped when the inode scan returns false.
        return mInodes.persistenceScan( repair ).get() && mData.persistenceScan( repair ).get();
      }
    } );
  }

  @Override
  public void finalize() throws Throwable {
    // Runs on the finalizer thread, so the ThreadLocal removals in destroy affect only that
    // thread's buffers.
    destroy();
    super.finalize();
  }

  @Override
  public synchronized void destroy() throws Exception {
    // ThreadLocal.remove below clears only the calling thread's buffers; other threads keep
    // theirs.
    mFlushHelper.destroy();
    mInodes.destroy();
    mData.destroy();

    mInodeBuffer.remove();
    mBlockBuffer.remove();

  }

  @Override
  public boolean isDestroyed() {
    return mInodes.isDestroyed() || mData.isDestroyed();
  }

  /**
   * An intermediate buffer for all kind of operations which is guaranteed to be single threaded. While it is taken, a recursive call of
   * the same thread gets a separate array instead. In
   * case the given size is larger than this internal buffers size, it is resized, otherwise the existing buffer is reused. Note that the
   * returned buffer might have unspecified length and content.
   */
  private byte[] getThreadDataBuffer( int size ) {
    // Example: a first call with size 100 creates a 100-byte array; a later call with 50 returns
    // that same 100-byte array; a call with 200 replaces it with a 200-byte array.
    BlobBuffer e = mBlockBuffer.get();

    if (e == null) {
      e = new BlobBuffer();
      e.buffer = new byte[size];
      mBlockBuffer.set( e );
    }

    // Guarded by INTERNAL_CHECKS. While the thread buffer is taken, a separate array is handed out.
    if (INTERNAL_CHECKS) {
      // A nested caller on the same thread gets a fresh array of exactly size and must not hand it
      // back through returnThreadDataBuffer().
      if (e.inUse) {
        return new byte[size];
      }
      e.inUse = true;
    }

    // The array only grows, never shrinks, so the returned length may exceed size.
    if (e.buffer.length < size) {
      e.buffer = new byte[size];
    }
    return e.buffer;
  }

  private void returnThreadDataBuffer() {
    if (INTERNAL_CHECKS) {
      // Only clears the flag; the array stays as the thread's buffer for the next call.
      mBlockBuffer.get().inUse = false;
    }
  }

  /**
   * Return the buffer from {@link #getThreadDataBuffer(int)} but using another buffer instead. This is done for the very common case that
   * the returned buffer must be grown due to occupation by a larger blob recursively, if there is not enough heap-memory for this size.
   * Without this method, the results would be occupied and 2 large buffers were required, which could probably cause out-of-memory to
   * happen.
   */
  private void returnThreadDataBuffer( byte[] buffer ) {
    if (INTERNAL_CHECKS) {
      BlobBuffer blobBuffer = mBlockBuffer.get();
      blobBuffer.inUse = false;
      // The given array, for example a larger one built by an output stream, becomes the thread's
      // buffer, so the previous array is no longer referenced here.
      blobBuffer.buffer = buffer;
    }
  }

  private byte[] getINodeBuffer() {
    BlobBuffer e = mInodeBuffer.get();

    if (e == null) {
      e = new BlobBuffer();
      // Sized to one inode block, so a record read or written with buffer.length covers the whole
      // block.
      e.buffer = new byte[mInodes.getBlockSize()];
      mInodeBuffer.set( e );
    }

    if (INTERNAL_CHECKS) {
      if (e.inUse) {
        throw new InternalError( "cannot use multiple inodes buffer subsequently" );
      }
    }

    return e.buffer;
  }

  private void returnINodeBuffer() {
    if (INTERNAL_CHECKS) {
      mInodeBuffer.get().inUse = false;
    }
  }

  public void setCommitMode( KeyspacePropertiesBuilder.FlushMode mode ) {
    // intentionally ignored
  }


  public interface INodeWriteContext extends IWriteContext {
    void close();


    int getWrittenSize();
  }

  public interface INodeReadContext extends IReadContext {
    void close();
  }

  /**
   * Represents a manipulation or retreive context which threadsafely and consistently can handle an inode completly. If one of these
   * transaction is used, locks are acquired one lock and after free of non-commited operations.
   * 
   */
  public class BlockTransaction implements Function<INode, Void> {
    private static final boolean CLEAR_INODES = true;
    LinkedList<INode> mInodeUpdates;
    LinkedList<Integer> mInodeDelete;
    LinkedList<Integer> mBlockDeletes;
    LinkedList<Integer> mINodeCreate;
    LinkedList<Integer> mBlocksCreated;

    public Integer create() throws IOException {
      if (mINodeCreate == null) {
        mINodeCreate = new LinkedList<Integer>();
      }
      // The inode is allocated in the store right away; listing it lets rollback free it again.
      Integer inode = mInodes.alloc();
      mINodeCreate.add( inode );
      return inode;
    }

    public void commit() throws IOException {
      // Runs under the store's monitor, so commits and rollbacks of different transactions do not
      // interleave.
      synchronized (GenericBlockStore.this) {
        if (mInodeUpdates != null) {
          // Updates are written first, so a later deletion of the same inode reads the new block
          // list and frees those blocks as well.
          updateINodes( mInodeUpdates );
        }

        if (mInodeDelete != null) {
          deleteINodeAndData( mInodeDelete );
        }

        // Frees the blocks that were replaced when a write context opened its output stream.
        if (mBlockDeletes != null) {
          deleteData( mBlockDeletes );
        }
      }
    }

    public void rollback() throws IOException {
      synchronized (GenericBlockStore.this) {
        // Frees inodes created in this transaction together with any blocks listed in their stored
        // records.
        if (mINodeCreate != null) {
          deleteINodeAndData( mINodeCreate );
        }

        if (mBlocksCreated != null) {
          // Frees blocks written by output streams of this transaction, since their inode updates
          // are dropped next and never written.
          deleteData( mBlocksCreated );
        }
        mInodeUpdates = null;
      }
    }

    private void updateINodesPair( List<Pair<Integer, byte[]>> pairs ) throws IOException {
      for (int i = 0; i < pairs.size(); i++) {
        Pair<Integer, byte[]> next = pairs.get( i );
        mInodes.write( next.getFirst(), 0, next.getSecond(), 0, next.getSecond().length );
      }
    }

    private void updateINodes( List<INode> inodeUpdates ) throws IOException {
      // One inode buffer serves every update in the loop, since each record is fully serialized
      // and written before the next.
      byte[] buffer = getINodeBuffer();
      for (int j = 0; j < inodeUpdates.size(); j++) {
        INode ptr = inodeUpdates.get( j );
        // The write lock keeps readers from seeing a record that is only half written.
        mInodeLocking.lockWrite( ptr.inodeIdx );
        try {
          ptr.write( buffer );
          // The whole inode block is written, so bytes left over from a longer earlier record stay
          // in the buffer past the new list.
          mInodes.write( ptr.inodeIdx, 0, buffer, 0, buffer.length );
        } finally {
          mInodeLocking.unlockWrite( ptr.inodeIdx );
        }
      }

      returnINodeBuffer();
    }

    private void deleteData( List<Integer> blockDeletes ) throws IOException {
      for (int j = 0; j < blockDeletes.size(); j++) {
        mData.free( blockDeletes.get( j ) );
      }
    }

    private void deleteINodeAndData( List<Integer> inodeDelete ) throws IOException {
      synchronized (GenericBlockStore.this) {
        byte[] buffer = getINodeBuffer();

        INode inode = new INode( -1 );// reused for every index, the real index is not needed here
        for (Integer idx : inodeDelete) {
          mInodeLocking.lockWrite( idx );
          try {
            // The stored record, not a queued update, decides which data blocks are freed here.
            mInodes.read( idx, 0, buffer, 0, buffer.length );
            inode.read( buffer );

            for (int j = 0; j < inode.blocks.size(); j++) {
              mData.free( inode.blocks.get( j ) );
            }

            // Writes an empty record (size 0, no blocks) so the freed slot no longer lists freed
            // data blocks.
            inode.clear( buffer );
            mInodes.write( idx, 0, buffer, 0, buffer.length );
            // The inode slot itself is released only after its record has been cleared.
            mInodes.free( idx );

          } finally {
            mInodeLocking.unlockWrite( idx );
          }
        }
        returnINodeBuffer();
      }
    }

    public boolean exists( int inodeIdx ) {
      Integer key = new Integer( inodeIdx );
      // An inode created in this transaction counts as existing even though its record was never
      // written.
      if (mINodeCreate != null && mINodeCreate.contains( key )) {
        return true;
      }

      // Otherwise it exists only if the store has it allocated and this transaction has not queued
      // it for deletion.
      if (mInodes.isAllocated( key )) {
        if (mInodeDelete != null) {
          return !mInodeDelete.contains( key );
        }
        return true;
      } else {
        return false;
      }
    }

    public void delete( int inodeIdx ) {
      if (mInodeDelete == null) {
        mInodeDelete = new LinkedList<Integer>();
      }
      // Deletion is only queued; blocks and record are freed at commit by deleteINodeAndData.
      mInodeDelete.add( inodeIdx );
      if (mINodeCreate != null) {
        // Taking the index out of the create list keeps it in one list only; commit's deletion
        // then frees it.
        mINodeCreate.remove( new Integer( inodeIdx ) );
      }
    }

    private INode getNodeFromUpdated( int inodeIdx ) {
      if (mInodeUpdates == null) {
        return null;
      }
      // Linear search by index; apply keeps at most one entry per INode object.
      for (int j = 0; j < mInodeUpdates.size(); j++) {
        INode n = mInodeUpdates.get( j );
        if (n.inodeIdx == inodeIdx) {
          return n;
        }
      }
      return null;
    }

    /** The inode as this transaction sees it: a queued update, else the stored one. */
    private INode loadNode( int inodeIdx ) throws IOException {
      // A queued update wins, so reads and writes inside one transaction see its own uncommitted
      // changes.
      INode node = getNodeFromUpdated( inodeIdx );
      if (node == null) {
        node = new INode( inodeIdx );
        byte[] buffer = getINodeBuffer();
        mInodes.read( inodeIdx, 0, buffer, 0, buffer.length );
        node.read( buffer );
        returnINodeBuffer();
      }
      return node;
    }

    public INodeReadContext read( int inodeIdx ) throws IOException {
      // The read lock is taken before loading and released only by close() on the returned
      // context, so callers must close it.
      mInodeLocking.lockRead( inodeIdx );
      final INode finalNode = loadNode( inodeIdx );

      return new INodeReadContext() {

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
        public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {
          // Builds a stream over the whole blob, which is read fully into memory at this point.
          return new Blocks( finalNode ).createInputStream( mData );
        }

        @Override
        public File getAsFile() throws IOException, UnsupportedDataAccessException {
          throw new UnsupportedDataAccessException();
        }

        @Override
        public void close() {
          // Releases the read lock taken in read(); it does not close any stream handed out.
          mInodeLocking.unlockRead( finalNode.inodeIdx );

        }

        @Override
        public void read( long src, ByteBuffer dst, int dstOffset, int len ) throws IOException,
                                                                            UnsupportedDataAccessException,
                                                                            BufferOverflowException {
          // TODO implement
          throw new UnsupportedDataAccessException();
        }

        @Override
        public long getSize() throws IOException {
          // Size as loaded or as last set by an output stream of this transaction.
          return finalNode.blobSize;
        }

      };

    }

    public INodeWriteContext write( int inodeIdx ) throws IOException {
      // The write lock is held until close() on the returned context.
      mInodeLocking.lockWrite( inodeIdx );
      final INode inode = loadNode( inodeIdx );

      return new INodeWriteContext() {

        // Queues the inode's current blocks to be freed at commit; the output stream then builds a
        // new block list.
        private void markNodeBlocksForDeletion() {
          if (mBlockDeletes == null) {
            mBlockDeletes = new LinkedList<Integer>();
          }
          for (int i = 0; i < inode.blocks.size(); i++) {
            mBlockDeletes.add( inode.blocks.get( i ) );
          }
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
          return false;
        }

        @Override
        public OutputStream getAsOutputStream() throws IOException, UnsupportedDataAccessException {
          // Must run before createOutputStream, which replaces inode.blocks with an empty list.
          markNodeBlocksForDeletion();
          return new Blocks( inode ).createOutputStream( mData, BlockTransaction.this );
        }

        @Override
        public File getAsFile() throws IOException, UnsupportedDataAccessException {
          throw new UnsupportedDataAccessException();
        }

        @Override
        public int getWrittenSize() {
          // Reflects the new size only after the output stream has been closed.
          return inode.blobSize;
        }

        @Override
        public void close() {
          mInodeLocking.unlockWrite( inode.inodeIdx );
        }

        @Override
        public void write( long dstOffset, ByteBuffer src, int srcOffset, int len ) throws IOException,
                                                                                   UnsupportedDataAccessException {
          // TODO implement

          throw new NotYetImplementedException();
        }

        @Override
        public void prepare( long totalSize ) throws IOException {
        }

      };
    }

    @Override
    public Void apply( INode node ) {
      if (mBlocksCreated == null) {
        mBlocksCreated = new LinkedList<Integer>();
      }
      mBlocksCreated.addAll( node.blocks );

      if (mInodeUpdates == null) {
        mInodeUpdates = new LinkedList<INode>();
      }

      // remove() matches by object identity, as INode does not override equals; together with
      // add() this keeps one entry per node, moved to the end.
      mInodeUpdates.remove( node );
      mInodeUpdates.add( node );
      return null;
    }

    public void clear() throws IOException {
      throw new NotYetImplementedException();

    }
  }

  /**
   * Serialized as a 4-byte blob size, a 4-byte block count, then one 4-byte address per block, all
   * through Lang.readInt and Lang.writeInt.
   */
  private static class INode {
    int blobSize;
    LinkedList<Integer> blocks;
    int inodeIdx;

    public INode( int inodeIdx ) {

      this.inodeIdx = inodeIdx;
    }

    public void read( byte[] buffer ) {
      // Example: a record with blob size 5000 and two blocks reads size at offset 0, count 2 at
      // offset 4, addresses at offsets 8 and 12.
      int offset = 0;
      blobSize = Lang.readInt( buffer, offset );
      offset += 4;
      int blockSize = Lang.readInt( buffer, offset );
      offset += 4;

      blocks = new LinkedList<Integer>();
      for (int i = 0; i < blockSize; i++) {

        int blockAddr = Lang.readInt( buffer, offset );
        offset += 4;
        blocks.add( blockAddr );
      }

      // A non-empty blob without blocks means the record is inconsistent, so reading it fails
      // hard.
      if (blobSize > 0 && blocks.size() == 0) {
        throw new InternalError( "blobSize is " + blobSize + " but got no blocks" );
      }

    }

    public void write( byte[] buffer ) {
      int offset = 0;
      // A null list is stored as size 0 and count 0, the empty record.
      if (blocks == null) {
        Lang.writeInt( 0, buffer, offset );
        offset += 4;
        Lang.writeInt( 0, buffer, offset );
        offset += 4;
      } else {
        Lang.writeInt( blobSize, buffer, offset );
        offset += 4;
        Lang.writeInt( blocks.size(), buffer, offset );
        offset += 4;
        for (int i = 0; i < blocks.size(); i++) {
          Lang.writeInt( blocks.get( i ), buffer, offset );
          offset += 4;
        }
      }

      // clear sets blobSize to 0 before writing, so this check stops at the size test and never
      // touches a null list.
      if (blobSize > 0 && blocks.size() == 0) {
        throw new InternalError( "blobSize is " + blobSize + " but got no declared blocks" );
      }
    }

    public void clear( byte[] buffer ) {
      // The list is dropped and the record written into the buffer; the caller still has to write
      // the buffer to the store.
      blocks = null;
      blobSize = 0;
      write( buffer );
    }

    @Override
    public String toString() {
      return "INode [inodeIdx=" + inodeIdx + ", blobSize=" + blobSize + ", blocks=" + blocks + "]";
    }

  }

  public static class INodeBlockAddressOverflow extends IOException {
    public INodeBlockAddressOverflow( String message ) {
      super( message );
    }

  }

  /**
   * Moves a single inode's blob between the data BlockManager and memory, using the per-thread
   * data buffer.
   */
  private class Blocks {

    private INode node;

    public Blocks( INode node ) {
      this.node = node;
    }

    public void read( BlockManager manager, long src, ByteBuffer dst, int dstOffset,
                      int len ) {
      // TODO implemnt
      throw new NotYetImplementedException();

    }

    public InputStream createInputStream( BlockManager manager ) throws IOException {
      // Example: blobSize 10000 with 4096-byte blocks gives ceil(2.44) = 3 blocks; any other list
      // length is an InternalError.
      final int requiredNumblocks = (int) Math.ceil( (double) node.blobSize / (double) manager.getBlockSize() );
      if (requiredNumblocks != node.blocks.size()) {
        throw new InternalError( requiredNumblocks + " blocks needed for size "
                                 + node.blobSize + " but got "
                                 + node.blocks.size() );
      } else {
        if (node.blobSize > 0 && node.blocks.size() == 0) {
          throw new InternalError( "blobsize is " + node.blobSize + " not blocklist" );
        }

        // May return a larger reused array or, when the thread buffer is taken, a separate one.
        byte[] buffer = getThreadDataBuffer( node.blobSize );

        // The whole array is zeroed, including bytes past blobSize left from earlier use.
        Arrays.fill( buffer, 0, buffer.length, (byte) 0 );

        int offset = 0;
        for (Integer blockAddress : node.blocks) {
          // With the numbers above, blocks get 4096, 4096 and 10000 - 8192 = 1808 bytes.
          int blocklen = Math.min( node.blobSize - offset, manager.getBlockSize() );
          manager.read( blockAddress, 0, buffer, offset, blocklen );
          offset += blocklen;
        }

        // The stream exposes only the first blobSize bytes, even when the array is longer.
        return new ByteArrayInputStream( buffer, 0, node.blobSize ) {

          @Override
          public void close() throws IOException {
            super.close();
            // The buffer is handed back only if it is still this thread's buffer, not a separate
            // array given out while that buffer was taken.
            if (buffer == mBlockBuffer.get().buffer) {
              returnThreadDataBuffer();
            }
          }

        };
      }
    }

    public void write( BlockManager manager, long dst, ByteBuffer src, int srcOffset,
                       int len ) {
      throw new NotYetImplementedException();

    }

    public OutputStream createOutputStream( final BlockManager data,
                                            final Function<INode, Void> allocatedBlocksCallback ) {
      // The old blob size only sizes the initial array; the output stream decides how it handles
      // more data.
      byte[] buffer = getThreadDataBuffer( node.blobSize );
      // Recorded up front, because only the thread's own buffer may be handed back in close.
      final boolean ownsThreadBuffer = buffer == mBlockBuffer.get().buffer;

      // The old addresses were already queued for deletion, so the node now starts with no blocks.
      node.blocks = new LinkedList<Integer>();

      return new ByteArrayOutputStream( buffer ) {
        private boolean mClosed;

        @Override
        public void close() throws IOException {
          // A second close does nothing, so blocks are not allocated twice.
          if (mClosed) {
            return;
          }
          super.close();
          mClosed = true;
          byte[] b;
          // When backbufferAvailable() is true the bytes are taken from the constructor's array;
          // otherwise toByteArray() supplies them.
          boolean useBackbuffer = backbufferAvailable();
          if (useBackbuffer) {
            b = buffer;
          } else {
            b = toByteArray();
          }

          try {
            int len = getSize();

            // Example: 10000 bytes with 4096-byte data blocks need 3 blocks; an empty stream needs
            // 0 and writes none.
            int blockcount = (int) Math.ceil( (double) len / (double) data.getBlockSize() );

            // With 1024-byte inode blocks this allows 127 addresses; more blocks fail before any
            // block is allocated.
            int addressCapacity = (GenericBlockStore.this.mInodes.getBlockSize() - 8) / 8;
            if (blockcount > addressCapacity) {
              throw new INodeBlockAddressOverflow( "needing " + blockcount
                                                   + " blocks but can only address " + addressCapacity + ". total blob-size is "
                                                   + len + ". To avoid this, increase either the INode-block-size or the data-block-size." );
            }

            int idx = 0;
            try {
              for (int i = 0; i < blockcount; i++) {
                // Each block is allocated and written in turn; the data is copied from b at offset
                // idx.
                int ptr = data.alloc();
                node.blocks.add( ptr );
                int blocklen = Math.min( len - idx, data.getBlockSize() );

                data.write( ptr, 0, b, idx, blocklen );
                idx += blocklen;

              }
            } catch (IOException e) {
              // The blocks allocated so far are in no transaction list yet, so they are freed here.
              for (Integer ptr : node.blocks) {
                data.free( ptr );
              }
              throw e;
            }
            // After the loop idx equals len, the number of bytes written.
            node.blobSize = idx;
            // Hands the node to the transaction, which records the new blocks for rollback and
            // queues the record for commit.
            allocatedBlocksCallback.apply( node ); // remember all allocated blocks in transaction
          } finally {
            // An owned buffer that was written in place goes back unchanged; otherwise the array b
            // becomes the thread's buffer for later calls.
            if (useBackbuffer && ownsThreadBuffer) {
              returnThreadDataBuffer();
            } else if (ownsThreadBuffer) {
              returnThreadDataBuffer( b );
            }
          }
        }
      };
    }

  }
}
