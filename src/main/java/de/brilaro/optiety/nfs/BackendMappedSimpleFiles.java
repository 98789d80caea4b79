/*
 * Stores each blob as a separate file below the base folder, using a jdbm tree set of KeyMapping
 * entries that give each key a numeric id, a deleted flag and a recorded size. The file path is
 * derived from the id alone and cached, and ids come from a counter that init sets one above the
 * highest stored id. A write creates or revives the key's mapping, writes through a blob from
 * BlobDataAccessFactory, records the file length and commits. In copy-on-write mode it writes a
 * twin file under the key plus COW_POSTFIX and renames that over the data file. Reads only resolve
 * an existing mapping and never commit.
 */
package de.brilaro.optiety.nfs;

import de.brilaro.lib.collections.IntLookupCache;
import de.brilaro.lib.io.BitMagic;
import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.Quota;
import de.brilaro.lib.io.nfs.impl.fs.AbsBlobImpl;
import de.brilaro.lib.io.nfs.impl.fs.BackendStorageEngine;
import de.brilaro.lib.io.nfs.impl.fs.BlobDataAccessFactory;
import de.brilaro.core.codec.binary.Base32;
import de.brilaro.lib.utils.FileUtils;
import de.brilaro.lib.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NavigableSet;

import org.apache.jdbm.DB;
import org.apache.jdbm.DBMaker;

/**
 * Stores each blob in a file of its own. A jdbm tree set maps the keys to numeric ids, from which the
 * file paths are derived.
 */
public class BackendMappedSimpleFiles implements BackendStorageEngine {

    /**
     * Added to a key's bytes to build the key of its copy-on-write twin, which gets its own id and
     * therefore its own file.
     */
    private static final byte[] COW_POSTFIX = "_c0pYoNwR1t3".getBytes();

    private DB mDB;
    /**
     * Ordered by KeyMappingComparator; deleted entries stay in the set, so a key keeps its id and
     * file path across deletes and rewrites.
     */
    private NavigableSet<KeyMapping> mInodes;
    /**
     * Next id to hand out; ids are never reused, and reaching a negative value ends in a
     * RuntimeException.
     */
    private int mNextId;
    private File mBase;
    private BlobDataAccessFactory mBlobFactory;
    /**
     * Default only; init replaces it with the partition option.
     */
    private boolean mCopyOnWrite = true;
    /**
     * Used both as the jdbm MRU cache size and as the capacity of the file lookup cache.
     */
    private static final int FILE_OBJECTS_TO_CACHE = 128;
    /**
     * Paths depend only on the id and mBase, so cached entries stay valid after deletes and
     * clear().
     */
    private IntLookupCache<File> mFileLookupCache = new IntLookupCache<File>(FILE_OBJECTS_TO_CACHE);

    @Override
    public void init(File base, PersistenceConnection parent, PartitionOptions options) {
        mBase = base;
        mBlobFactory = new BlobDataAccessFactory();
        mCopyOnWrite = options.copyOnWrite;
        DBMaker maker = DBMaker.openFile(new File(base, "tree.bin").getAbsolutePath());
        maker.closeOnExit();
        maker.enableMRUCache();
        maker.setMRUCacheSize(FILE_OBJECTS_TO_CACHE);
        mDB = maker.make();

        mInodes = mDB.getTreeSet("keymapping");
        if (mInodes == null) {
            mInodes = mDB.createTreeSet("keymapping", new KeyMappingComparator(), new KeyMappingSerializer());
        }
        setupLastId();
    }

    /**
     * Scans every mapping, deleted ones included, for the highest id and sets mNextId one above
     * it. Example: ids 1, 2 and 7 give mNextId 8; an empty tree gives 1. A negative id reaches
     * reorganizeTree, which throws, so init fails.
     */
    private void setupLastId() {
        int lastId = 0;
        Log.d(getClass(), "searching highest id....");
        Iterator<KeyMapping> mappings = mInodes.iterator();
        while (mappings.hasNext()) {
            KeyMapping km = mappings.next();
            if (km.id > lastId) {
                lastId = km.id;
            }

            if (km.id < 0 || lastId < 0) {
                reorganizeTree();
            }
        }

        Log.d(getClass(), new Object[]{"...the highest id is ", lastId});
        mNextId = lastId + 1;

    }

    private void reorganizeTree() {
        // Throws on every call, so an id overflow or a negative stored id ends the current
        // operation.
        throw new RuntimeException("reorganization due to address overflow not implemented");

    }


    private <E> void processRead(final Key hc, final Quota quota, final IOTransferable<E> transferable)
            throws IOException {
        if (transferable == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }
        AbsBlobImpl<E> blob = null;
        KeyMapping dataKey = lookupInode(hc, false); // reading never autocreates
        // Only an absent mapping is rejected; a mapping flagged deleted still resolves to its file
        // path.
        if (dataKey == null) {
            throw new FileNotFoundException();
        }
        File data = lookupFile(dataKey);

        try {
            // The blob is closed in finally whether or not the transfer succeeds; reads never
            // touch the tree.
            blob = mBlobFactory.createAccess(data, transferable, true);
            blob.updateReferences(quota, true, hc);
            transferable.onTransact(blob);

            // no flushing is necessary

            transferable.onCommit();
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(getClass(), t);

            transferable.onFail(t);
            throw new IOException(t);
        } finally {
            if (blob != null) {
                try {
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
     * Order matters: the blob is written and closed, the twin renamed over the data file, the size
     * recorded, and only then is the tree committed and onCommit called.
     */
    private <E> void processWrite(final Key hc, final Quota quota, final IOTransferable<E> transferable)
            throws IOException {
        if (transferable == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }
        AbsBlobImpl<E> blob = null;
        // Taken before lookupInode, which may create the mapping, so it tells whether the key was
        // live before this write.
        final boolean wasLive = exists(hc);
        KeyMapping dataKey = lookupInode(hc, true); // we autocreate new blobs for writes
        KeyMapping cowKey = null;

        File data = lookupFile(dataKey);
        // A recreated key keeps its old id and therefore its old file path.
        if (dataKey.deleted) {
            dataKey.deleted = false;
            update(dataKey, false);
        }
        File cowData = null;
        if (mCopyOnWrite) {
            Key tmp = new Key(hc.getData(), COW_POSTFIX);
            // The twin mapping stays in the tree between writes, so each write of this key reuses
            // the same twin id and file.
            cowKey = lookupInode(tmp, true);
            cowData = lookupFile(cowKey);
            cowKey.deleted = false;
            update(cowKey, false);
        }

        try {
            // Creates the two directory levels of the data file's path on the first write into
            // them.
            if (!data.getParentFile().exists()) {
                data.getParentFile().mkdirs();
            }

            File useFile;
            if (mCopyOnWrite) {
                useFile = cowData;
            } else {
                useFile = data;
            }

            blob = mBlobFactory.createAccess(useFile, transferable, false);
            blob.updateReferences(quota, false, hc);
            transferable.onTransact(blob);
            // Closed and nulled before the rename so the file is complete on disk and finally does
            // not close it again.
            blob.close();
            blob = null;

            if (mCopyOnWrite) {
                // replace the data file with the written copy

                // If the rename fails, the old file is deleted and the rename is retried; a
                // second failure fails the write.
                if (!cowData.renameTo(data)) {
                    data.delete();
                    if (!cowData.renameTo(data)) {
                        throw new IOException("cannot rename " + cowData.getAbsolutePath() + " to " + data.getAbsolutePath());
                    }
                }
                // The twin mapping is flagged deleted but kept, ready for the next write of this
                // key.
                cowKey.deleted = true;
                update(cowKey, false);

            }
            dataKey.size = data.length(); // the length may have changed
            update(dataKey, false);

            // Commits the revived flag, the twin flag and the new size together.
            mDB.commit();

            transferable.onCommit();
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(getClass(), t);
            if (cowData != null) {
                // Removes the partly written twin file in copy-on-write mode.
                cowData.delete();
            }
            // A key that was new or deleted before the failed write is flagged deleted again.
            if (!wasLive) {
                dataKey.deleted = true;
                update(dataKey, false);
            }

            // Any failure, unchecked ones included, goes to onFail and is rethrown wrapped in an
            // IOException.
            transferable.onFail(t);
            throw new IOException(t);
        } finally {
            if (blob != null) {
                try {
                    blob.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e(getClass(), t);
                    transferable.onFail(t);
                }

            }
        }

    }


    @Override
    public <E> void process(final Key hc, final Quota quota, final IOTransferable<E> transferable, boolean read)
            throws IOException {
        // The read flag alone selects the path; only writes may create mappings.
        if (read) {
            processRead(hc, quota, transferable);
        } else {
            processWrite(hc, quota, transferable);
        }

    }


    /**
     * Every caller here passes autoAdd false, so n must already be in the set, and the stored
     * entry found by the comparator must also be equal to it; otherwise a RuntimeException is
     * thrown.
     */
    private void update(KeyMapping n, boolean autoAdd) {
        if (mInodes.contains(n)) {
            KeyMapping node = mInodes.ceiling(n);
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


    @Override
    public void delete(Key hc) throws IOException {
        KeyMapping map = lookupInode(hc, false);

        if (map != null) {
            if (!map.deleted) {
                // The file is removed before the flag is set, so a failed file delete throws and
                // leaves the mapping live.
                File f = lookupFile(map);
                if (f.exists()) {
                    if (!f.delete()) {
                        throw new IOException("cannot delete file: " + f.getAbsolutePath());
                    }
                }

                // The mapping and its id are kept; nothing is committed until the next write,
                // flush or close.
                map.deleted = true;
                update(map, false);
            }
        }
    }

    /**
     * Deletes the base folder with all files and removes all entries from the Btree.
     */
    @Override
    public void clear() throws IOException {
        // mNextId is not reset, so keys written afterwards get ids above all earlier ones.
        if (!FileUtils.delete(mBase)) {
            throw new IOException("could not delete base folder " + mBase);
        }
        // Recreates the empty base folder so later writes can build their subfolders in it.
        mBase.mkdirs();
        mInodes.clear();
    }

    @Override
    public Iterator<Key> listEntries() throws IOException {
        // Snapshot of the live mappings taken now; later changes to the tree do not show in the
        // returned iterator.
        final ArrayList<KeyMapping> nodes = new ArrayList<KeyMapping>();
        Iterator<KeyMapping> it = mInodes.iterator();
        while (it.hasNext()) {
            KeyMapping node = it.next();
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
                KeyMapping node = nodes.get(mIdx);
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

        KeyMapping map = lookupInode(hc, false);
        // An absent or deleted mapping raises FileNotFoundException; otherwise the size is the
        // file length recorded by the last successful write.
        if (map == null || map.deleted) {
            throw new FileNotFoundException("does not exist");
        } else {
            return map.size;
        }

    }

    @Override
    public boolean exists(Key hc) throws IOException {
        KeyMapping map = lookupInode(hc, false);

        return (map != null && !map.deleted);
    }

    @Override
    public void close() throws IOException {
        // A second close is rejected instead of committing a closed database.
        if (mDB.isClosed()) {
            throw new RuntimeException("double closing store");
        }
        mDB.commit(); // this is important to write in any case
        mDB.close();
    }

    @Override
    public <E> E openDirect(Key hc, Class<E> clazz) throws IOException {
        KeyMapping map = lookupInode(hc, false);
        if (map == null || map.deleted) {
            throw new RuntimeException("the key does not exist");
        }

        // The streams go straight to the data file, bypassing copy-on-write, and writes through
        // them do not update the recorded size.
        File file = lookupFile(map);
        Object result;
        if (clazz == InputStream.class) {
            result = new FileInputStream(file);
        } else if (clazz == OutputStream.class) {
            result = new FileOutputStream(file);
        } else {
            throw new IllegalArgumentException("the given class is of an unsupported type: " + clazz);
        }

        // The unchecked cast holds because clazz was matched exactly against InputStream or
        // OutputStream above.
        return (E) result;
    }

    /**
     * Returns the existing mapping of the key, a new mapping for the key if create is set, or null otherwise.
     */
    private KeyMapping lookupInode(Key hc, boolean create) {

        KeyMapping free;
        KeyMapping tmp = new KeyMapping();
        tmp.key = hc.getData();
        if (mInodes.contains(tmp)) {
            free = mInodes.ceiling(tmp);
        } else {
            if (!create) {
                return null;
            } else {
                // When the new mapping has no key yet, it takes this one and is inserted at once,
                // before any file exists.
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
     * Hands out ids in increasing order. Example: with mNextId at Integer.MAX_VALUE the increment
     * wraps to a negative number and reorganizeTree throws, so that id is never returned.
     */
    private KeyMapping getFreeInode() {
        KeyMapping tmp = new KeyMapping();
        tmp.id = mNextId;
        mNextId++;
        if (mNextId < 0) {
            reorganizeTree();
        }
        return tmp;
    }

    private String encode(byte[] b) {
        return Base32.encode(b);
    }

    private byte[] decode(String s) {
        return Base32.decode(s);
    }

    private File lookupFile(KeyMapping mapping) {


        // Only ids missing from the cache pay for the byte conversion and Base32 encoding below.
        File cached = mFileLookupCache.get(mapping.id);
        if (cached != null) {
            return cached;
        }
        // two directory levels from the first two characters of the encoded id
        byte[] tmp = new byte[4];
        BitMagic.intToBytes(mapping.id, tmp);
        String hex = encode(tmp);


        String separator = File.separator;
        // Example: an encoded id "ABCDEFG" gives the path base/A/B/ABCDEFG, so files spread over
        // folders by their first two characters.
        File file = new File(mBase, separator
                + hex.substring(0, 1) + File.separator
                + hex.substring(1, 2) + File.separator
                + hex);

        mFileLookupCache.put(mapping.id, file);
        return file;
    }

    @Override
    public void flush() throws IOException {
        // Persists only the tree; blob files are written and closed during each write.
        mDB.commit();
    }
}
