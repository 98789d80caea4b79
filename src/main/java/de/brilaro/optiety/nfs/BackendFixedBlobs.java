/*
 * Keeps blobs in fixed-size slots of one data file, with a jdbm tree set of INode entries
 * recording each key's slot offset, length and deleted flag. A write looks up or allocates the
 * key's INode, hands a channel over that slot to the transferable, and commits the tree; a read
 * uses the existing INode and does not commit. In copy-on-write mode the write goes to a twin
 * INode whose key carries COW_POSTFIX. On success the two INodes swap offsets, so the twin is left
 * holding the previous slot, flagged deleted. Deleted INodes are recycled by later allocations,
 * and mEOF marks where the next new slot starts.
 */
package de.brilaro.optiety.nfs;

import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.Quota;
import de.brilaro.lib.io.nfs.impl.fs.AbsBlobImpl;
import de.brilaro.lib.io.nfs.impl.fs.BackendStorageEngine;
import de.brilaro.lib.io.nfs.impl.fs.BlobReadChannel;
import de.brilaro.lib.io.nfs.impl.fs.BlobWriteChannel;
import de.brilaro.lib.io.nfs.impl.fs.LocatedReadableByteChannel;
import de.brilaro.lib.io.nfs.impl.fs.LocatedWriteableByteChannel;
import de.brilaro.lib.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NavigableSet;

import org.apache.jdbm.DB;
import org.apache.jdbm.DBMaker;
import org.apache.jdbm.Serializer;

/**
 * Stores blobs of a fixed field size in a single data file and keeps the index as a jdbm tree set.
 * Slots of deleted entries are reused, new slots are appended at the end of the data file.
 */
public class BackendFixedBlobs implements BackendStorageEngine {


    /**
     * Added to a key's bytes to build the key of its copy-on-write twin entry, which lives in the
     * same tree set as ordinary keys.
     */
    private static final byte[] COW_POSTFIX = "_c0pYoNwR1t3".getBytes();
    private DB mDB;
    /**
     * Ordered by INodeComparator; lookups build a probe INode carrying only the key and fetch the
     * stored entry with ceiling().
     */
    private NavigableSet<INode> mInodes;
    /**
     * One channel shared by all blobs; each BlobReadChannel or BlobWriteChannel gets an offset and
     * a length within it.
     */
    private FileChannel mData;
    private int mFieldSize;
    /**
     * Offset where the next newly allocated slot begins; it grows by mFieldSize per allocation,
     * before anything is written there.
     */
    private long mEOF;
    private boolean mCopyOnWrite;


    @Override
    public void init(File folder, PersistenceConnection parent, PartitionOptions options) throws IOException {
        DBMaker maker = DBMaker.openFile(new File(folder, "tree.bin").getAbsolutePath());
        maker.closeOnExit();
        maker.enableMRUCache();
        maker.setMRUCacheSize(128);
        mCopyOnWrite = options.copyOnWrite;

        mDB = maker.make();

        Comparator<INode> cmp = new INodeComparator();
        Serializer<INode> ser = new INodeSerializer();


        // Reopens the persisted index if tree.bin already holds it; the comparator and serializer
        // are passed only when the set is first created.
        mInodes = mDB.getTreeSet("inodes");
        if (mInodes == null) {
            mInodes = mDB.createTreeSet("inodes", cmp, ser);
        }

        mData = new RandomAccessFile(new File(folder, "data.bin"), "rw").getChannel();
        // Example: a data file of 12288 bytes with mFieldSize 4096 makes the next new slot start
        // at offset 12288.
        mEOF = mData.size();

        mFieldSize = options.fieldSize;
        mCopyOnWrite = options.copyOnWrite;
    }

    /**
     * Returns the existing INode of the key, a free INode for the key if create is set, or null otherwise.
     */
    private INode lookupInode(Key hc, boolean create) {

        INode free;
        INode tmp = new INode();
        tmp.key = hc.getData();
        if (mInodes.contains(tmp)) {
            // ceiling() returns the stored instance, whose offset and flags are the persisted
            // ones, rather than the probe built above.
            free = mInodes.ceiling(tmp);
        } else {
            if (!create) {
                return null;
            } else {
                // A recycled entry comes back with its key cleared, so it takes this key and is
                // inserted; it stays flagged deleted until the caller clears the flag.
                free = getFreeInode();
                if (free.key == null) {
                    free.key = hc.getData();
                    mInodes.add(free);
                }
            }

        }
        return free;
    }

    /**
     * Returns the first deleted INode in tree order, removed from the set with its key cleared but
     * its old offset and length kept, so the caller must re-add it under a new key. The loop
     * returns right after the removal, so the iterator is not advanced past a change to the set.
     */
    private INode getFreeInode() {
        Iterator<INode> it = mInodes.iterator();
        while (it.hasNext()) {
            INode node = it.next();
            if (node.deleted) {
                mInodes.remove(node);
                node.key = null;

                return node;
            }
        }

        // no deleted node to reuse: allocate a new slot at the currently known end of the data file
        INode node = new INode();
        node.dataLength = mFieldSize;
        node.deleted = true;
        // Example: mFieldSize 4096 and mEOF 8192 give a slot at offset 8192 and move mEOF to
        // 12288; the node stays flagged deleted until a writer claims it.
        node.dataOffset = mEOF;
        mEOF += mFieldSize;
        return node;
    }



    @Override
    public <E> void process(final Key hc, final Quota quota, final IOTransferable<E> transferable, boolean read)
            throws IOException {
        if (transferable == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }
        AbsBlobImpl<E> blob = null;
        INode data = lookupInode(hc, !read); // we autocreate new blobs for writes
        // Also true for a freshly allocated INode, since getFreeInode returns it flagged deleted;
        // the catch block uses this to flag the entry deleted again.
        final boolean wasDeleted = data != null && data.deleted;
        if (!read) {
            // Cleared before the transfer so the entry counts as live; the catch block restores
            // the flag only when a twin exists.
            data.deleted = false;
            update(data, false);
        }
        INode cowData = null;
        if (!read && mCopyOnWrite) {
            // The twin is found or allocated like any other key, so it may reuse a deleted slot
            // left by an earlier write.
            Key tmp = new Key(hc.getData(), COW_POSTFIX);
            cowData = lookupInode(tmp, true);
            cowData.deleted = false;
            update(cowData, false);
        }

        try {

            INode useFile;
            if (!read && mCopyOnWrite) {
                useFile = cowData;
            } else {
                useFile = data;
            }

            // In copy-on-write mode the transferable writes only into the twin's slot, leaving the
            // current data untouched until the swap below.
            blob = createAccess(useFile, transferable, read);
            blob.updateReferences(quota, read, hc);
            transferable.onTransact(blob);

            if (!read && mCopyOnWrite) {
                // swap the slots of the data and the written copy

                long offset = data.dataOffset;
                // Example: data at offset 0 and twin at 4096; afterwards the key reads from 4096,
                // and the twin, now deleted, holds offset 0 for reuse.
                data.dataOffset = cowData.dataOffset;
                data.deleted = false;
                cowData.dataOffset = offset;
                cowData.deleted = true;
                update(data, false);
                update(cowData, false);
            }

            if (!read) {
                // only writes are committed to the index
                mDB.commit();
            }


            transferable.onCommit();
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(getClass(), t);
            // On failure the twin is released; the entry itself keeps its previous offset, data and
            // deleted state.
            if (cowData != null) {
                // No commit follows in this block, so these flag changes reach disk with the next
                // commit from a write, flush or close.
                cowData.deleted = true;
                update(cowData, false);
                if (wasDeleted) {
                    data.deleted = true;
                    update(data, false);
                }
            }

            // Every failure, unchecked ones included, is reported to the transferable and then
            // rethrown wrapped in an IOException.
            transferable.onFail(t);
            throw new IOException(t);
        } finally {
            if (blob != null) {
                try {
                    // A failure while closing is logged and passed to onFail but not rethrown, so
                    // a transfer that already committed still returns normally.
                    blob.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e(getClass(), t);
                    transferable.onFail(t);
                }

            }
        }

    }

    /**
     * According to the type, this creates an appropriate read or write entry into the Blob implementation.
     */
    private <E> AbsBlobImpl<E> createAccess(INode file, IOTransferable<E> transferable, boolean read)
            throws IOException {
        AbsBlobImpl impl;
        // The channel type follows the requested transfer class; any other class is rejected with
        // IllegalArgumentException.
        Class<E> klass = transferable.getTransferClass();
        if (klass == LocatedReadableByteChannel.class) {
            impl = new BlobReadChannel(mData, file.dataOffset, file.dataLength);
        } else if (klass == LocatedWriteableByteChannel.class) {
            impl = new BlobWriteChannel(mData, file.dataOffset, file.dataLength);
        } else {
            throw new IllegalArgumentException("unsupported transfer type: " + klass);
        }

        return impl;
    }

    /**
     * The stored entry found through the comparator must also be equal to n, and it is then passed
     * to add() again. Every caller here passes autoAdd false, so a node missing from the set
     * raises a RuntimeException.
     */
    private void update(INode n, boolean autoAdd) {
        if (mInodes.contains(n)) {
            INode node = mInodes.ceiling(n);
            if (!node.equals(n)) {
                throw new RuntimeException("you must not update another node");
            }
            mInodes.add(node);
        } else {
            if (!autoAdd) {
                throw new RuntimeException("cannot update non-existing");
            }
            mInodes.add(n);
        }
    }

    /**
     * Marks them as deleted
     */
    @Override
    public void delete(Key hc) throws IOException {
        INode tmp = lookupInode(hc, false);
        if (tmp != null) {
            // The slot stays in the data file and becomes available to getFreeInode; nothing is
            // committed until the next write, flush or close.
            tmp.deleted = true;
            update(tmp, false);
        }
    }

    /**
     * We actually remove all entries from the Btree, but do not touch the file.
     */
    @Override
    public void clear() throws IOException {
        // mEOF is not reset, so slots for keys created afterwards are appended after the old data.
        mInodes.clear();
    }

    @Override
    public Iterator<Key> listEntries() throws IOException {
        // Snapshot of the live entries taken now; later changes to the tree do not show in the
        // returned iterator.
        final ArrayList<INode> nodes = new ArrayList<INode>();
        Iterator<INode> it = mInodes.iterator();
        while (it.hasNext()) {
            INode node = it.next();
            if (!node.deleted) {
                nodes.add(node);
            }
        }
        Iterator<Key> res = new Iterator<Key>() {
            private int mIdx;

            @Override
            public boolean hasNext() {
                return mIdx < nodes.size();
            }

            @Override
            public Key next() {
                INode node = nodes.get(mIdx);
                mIdx++;
                return new Key(node.key);
            }

            @Override
            public void remove() {
                // removes the element last returned by next()
                mInodes.remove(nodes.get(mIdx - 1));
            }
        };
        return res;
    }


    @Override
    public long getUsedBytes(Key hc) throws IOException {

        INode tmp = lookupInode(hc, false);
        // Reports the slot length even for an entry flagged deleted; only an unknown key gives 0.
        return tmp == null ? 0 : tmp.dataLength;
    }

    @Override
    public boolean exists(Key hc) throws IOException {
        INode tmp = lookupInode(hc, false);
        return (tmp != null && !tmp.deleted);
    }

    @Override
    public void close() throws IOException {
        mDB.commit(); // this is important to write in any case
        mDB.close();
        mInodes = null;
        mDB = null;
    }

    @Override
    public <E> E openDirect(Key hc, Class<E> clazz) throws IOException {
        // This engine offers no direct access; every call throws.
        throw new IllegalArgumentException("the given class is of an unsupported type: " + clazz);
    }

    @Override
    public void flush() throws IOException {
        // Persists only the tree set; the data channel is not forced here.
        mDB.commit();
    }
}
