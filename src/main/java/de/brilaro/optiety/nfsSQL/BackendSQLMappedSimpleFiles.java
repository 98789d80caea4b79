/*
 * Maps each key through a SQLite index to a plain file, named from the entry's numeric oId, under
 * the base folder. init reads the options, opens db.sql and scans all entries to seed the id
 * counter; it must run before anything else. A write runs in a SQLite transaction: it inserts a
 * new key with a fresh id. It streams data through a BlobDataAccessFactory blob, either straight
 * into the target file or, with copy on write, into a file under a second fresh id that is then
 * renamed over the target. It finally records the file length. A read resolves the key to its file
 * and passes a read blob to the transferable.
 */
package de.brilaro.optiety.nfsSQL;

import android.content.Context;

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
import de.brilaro.lib.sql.BaseSQLiteHelper;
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
import java.util.Iterator;

/**
 * Storage engine that maps keys via SQLite to plain files, with optional copy on write.
 */
public class BackendSQLMappedSimpleFiles implements BackendStorageEngine {
    private KeySQLiteHelper mInodes;
    private File mBase;
    /**
     * Last id handed out; getNextId increments it before returning, so the first new id is one
     * above this value.
     */
    private long mNextId;
    /**
     * The default is overwritten in init by options.copyOnWrite.
     */
    private boolean mCopyOnWrite=true;
    /**
     * Appended to the key bytes of the temporary entity; that entity is never inserted, and
     * lookupFile uses only its oId, so this suffix never reaches a path or the index.
     */
    private static final byte[] COW_POSTFIX = "_c0pYoNwR1t3".getBytes();
    private Context mContext;
    private BlobDataAccessFactory mBlobFactory;
    private static final int FILE_OBJECTS_TO_CACHE = 128;
    /**
     * Caches File objects by oId cast to int, so repeated access skips the Base32 encoding and
     * path building.
     */
    private IntLookupCache<File> mFileLookupCache = new IntLookupCache<>(FILE_OBJECTS_TO_CACHE);

    @Override
    public void init(File base, PersistenceConnection parent, PartitionOptions options) {
        mBase = base;
        mBlobFactory = new BlobDataAccessFactory();
        mCopyOnWrite=options.copyOnWrite;
        mContext = parent.getAndroidContext();
        initDB();
        setupLastId();
    }

    private void initDB() {
        BaseSQLiteHelper.BaseSQLSettings settings = new BaseSQLiteHelper.BaseSQLSettings();
        settings.dbFilename = new File(mBase, "db.sql").getAbsolutePath();
        mInodes = new KeySQLiteHelper(mContext, settings);
    }

    /**
     * tries to guess the next available id
     */
    private void setupLastId() {
        Log.d(getClass(), "searching highest id....");
        Iterator<KeyEntity> mappings = mInodes.list();
        KeyEntity km;
        // With an empty index lastId stays 0, so mNextId becomes 1 and the first issued id is 2;
        // with a highest stored oId of 5, mNextId is 6 and the first new id is 7.
        long lastId = 0;
        while (mappings.hasNext()) {
            km = mappings.next();
            if (km.oId > lastId) {
                lastId = km.oId;
            }
            // A negative stored oId calls reorganizeTree, which throws, so init fails.
            if (km.oId < 0 || lastId < 0) {
                reorganizeTree();
            }
        }
        Log.d(getClass(), "...the highest id is ", lastId);
        mNextId = lastId + 1;
    }

    private void reorganizeTree() {
        throw new RuntimeException("reorganization due to address overflow not implemented");
    }

    private <E> void processRead(Key key, Quota quota, IOTransferable<E> transferable) throws IOException {
        // process does not check for null in this engine, so each path checks it itself.
        if (transferable == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }
        AbsBlobImpl<E> blob = null;

        // The lookup sits outside the try, so an unknown key throws FileNotFoundException to the
        // caller without an onFail callback.
        KeyEntity dataKey = mInodes.get(key.getData(), null);
        if (dataKey == null) {
            throw new FileNotFoundException();
        }

        // The file's existence is not checked here; whatever createAccess throws for a missing
        // file goes through the catch below.
        File data = lookupFile(dataKey);

        try {
            blob = mBlobFactory.createAccess(data, transferable, true);
            blob.updateReferences(quota, true, key);
            transferable.onTransact(blob);
            transferable.onCommit();
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(getClass(),t);
            transferable.onFail(t);
            throw new IOException(t);
        } finally {
            if (blob != null) {
                try {
                    blob.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                    Log.e(getClass(),t);
                    transferable.onFail(t);
                }
            }
        }
    }

    private <E> void processWrite(Key key, Quota quota, IOTransferable<E> transferable) throws IOException {

        if (transferable == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }
        // The inner catch rethrows, so setTransactionSuccessful is reached only after a complete
        // write; on failure the rollback also drops a row inserted for a new key.
        mInodes.beginTransaction();
        try {
            File data;
            File cowData = null;
            AbsBlobImpl<E> blob = null;


            KeyEntity dataKey = mInodes.get(key.getData(), null);
            // A new key is inserted before writing so it has an oId that lookupFile can turn into
            // a path.
            if (dataKey == null) {
                dataKey = new KeyEntity();
                dataKey.key = key.getData();
                dataKey.oId = getNextId();
                mInodes.insert(dataKey);
            }


            data = lookupFile(dataKey);

            // The temporary file gets its own fresh id, so it has a separate path under the same
            // base folder as the target.
            if (mCopyOnWrite) {
                Key tmp = new Key(key.getData(), COW_POSTFIX);
                KeyEntity cowKey = new KeyEntity();
                cowKey.key = tmp.getData();
                cowKey.oId = getNextId();
                cowData = lookupFile(cowKey);
            }

            try {
                if (!data.getParentFile().exists()) {
                    data.getParentFile().mkdirs();
                }

                // With copy on write only the temporary file is written until the rename, so the
                // target keeps its old content if the transferable fails.
                File useFile = mCopyOnWrite ? cowData : data;

                blob = mBlobFactory.createAccess(useFile, transferable, false);

                blob.updateReferences(quota, false, key);
                transferable.onTransact(blob);
                blob.close();
                // Clearing the reference stops the finally block from closing the blob a second
                // time.
                blob = null;
                if (mCopyOnWrite) {
                    // The rename replaces the old file. If it fails, the old file is deleted and
                    // the rename is retried; a second failure fails the write.
                    if (!cowData.renameTo(data)) {
                        data.delete();
                        if (!cowData.renameTo(data)) {
                            throw new IOException("cannot rename " + cowData.getAbsolutePath() + " to " + data.getAbsolutePath());
                        }
                    }
                }
                // The length is read from the target file after the rename, so it reflects the
                // final content.
                dataKey.dataLength = data.length();
                mInodes.update(dataKey);
                transferable.onCommit();
            } catch (Throwable t) {
                t.printStackTrace();
                Log.e(getClass(),t);
                // On failure the temporary file is removed; without copy on write the target file
                // may already hold part of the new data.
                if (cowData != null) {
                    cowData.delete();
                }
                transferable.onFail(t);
                throw new IOException(t);
            } finally {
                if (blob != null) {
                    try {
                        blob.close();
                    } catch (Throwable t) {
                        t.printStackTrace();
                        Log.e(getClass(),t);
                        transferable.onFail(t);
                    }
                }
            }
            mInodes.setTransactionSuccessful();
        } finally {
            mInodes.endOrRollbackTransaction();
        }
    }

    @Override
    public synchronized <E> void process(Key key, Quota quota, IOTransferable<E> transferable, boolean read) throws IOException {
        if (read) {
            processRead(key, quota, transferable);
        } else {
            processWrite(key, quota, transferable);
        }
    }

    @Override
    public synchronized void delete(Key key) throws IOException {

        // The row is deleted before the file, so if the file delete then fails, the IOException
        // comes after the row is already gone.
        KeyEntity e = mInodes.get(key.getData(), null);
        if (e == null) {
            Log.w(getClass(), "WARN: should delete a non-existing entry");
        } else {
            mInodes.delete(key.getData());
            File f = lookupFile(e);
            if (f.exists()) {
                if (!f.delete()) {
                    throw new IOException("cannot delete file: " + f.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public synchronized void clear() throws IOException {
        // The database is closed before the base folder is deleted recursively; the folder and a
        // fresh db.sql are then recreated. mNextId is not reset, so new ids continue from the old
        // counter.
        mInodes.close();
        if (!FileUtils.delete(mBase)) {
            throw new IOException("could not delete base folder " + mBase);
        }
        mBase.mkdirs();
        initDB();
    }

    @Override
    public synchronized Iterator<Key> listEntries() throws IOException {
        // Wraps the index iterator lazily; it is consumed outside the lock, and remove is passed
        // to the index iterator.
        final Iterator<KeyEntity> keys = mInodes.list();
        Iterator<Key> res = new Iterator<Key>() {
            @Override
            public boolean hasNext() {
                return keys.hasNext();
            }

            @Override
            public Key next() {
                return new Key(keys.next().key);
            }

            @Override
            public void remove() {
                keys.remove();
            }
        };

        return res;
    }

    @Override
    public synchronized long getUsedBytes(Key key) throws IOException {
        KeyEntity e = mInodes.get(key.getData(), null);
        // Returns the length recorded at the last write through process, not the current file
        // size.
        return e == null ? 0 : e.dataLength;
    }

    @Override
    public synchronized void flush() throws IOException {
    }

    @Override
    public synchronized boolean exists(Key key) throws IOException {
        return mInodes.exists(key.getData());
    }

    @Override
    public synchronized void close() throws IOException {

        // A second close only logs a warning.
        if (mInodes.isClosed()) {
            Log.w(getClass(), "double closing store");
        } else {
            mInodes.close();
        }
    }

    @Override
    public synchronized <E> E openDirect(Key key, Class<E> clazz) throws IOException {
        // Gives raw streams on the mapped file, outside the quota, the transferable callbacks and
        // any transaction; writes through the OutputStream do not change dataLength.
        KeyEntity e = mInodes.get(key.getData(), null);
        if (e == null) {
            throw new FileNotFoundException("the key does not exist");
        }

        File file = lookupFile(e);
        E object;
        if (clazz == InputStream.class) {
            object = (E) new FileInputStream(file);
        } else if (clazz == OutputStream.class) {
            object = (E) new FileOutputStream(file);
        } else {
            throw new IllegalArgumentException("the given class is of an unsupported type: " + clazz);
        }
        return object;
    }

    /**
     * Pre-increment: with mNextId at 6 the call returns 7 and leaves 7 stored.
     */
    private synchronized long getNextId() {
        mNextId++;
        return mNextId;
    }

    private String encode(byte[] b) {
        return Base32.encode(b);
    }

    private byte[] decode(String fname) {
        return Base32.decode(fname);
    }


    /**
     * Builds the path from the oId cast to int, written as 4 bytes and Base32 encoded. The first
     * and second characters of the encoded name become two directory levels, so a name starting
     * with A then B lands in base/A/B/ followed by the full name.
     */
    private File lookupFile(KeyEntity mapping) {
        File result;

        File cached = mFileLookupCache.get((int)mapping.oId);

        if (cached != null) {
            result = cached;
        } else {
            byte[] tmp = new byte[4];
            BitMagic.intToBytes((int) mapping.oId, tmp);
            String hex = encode(tmp);

            result = new File(mBase, File.separator + hex.substring(0, 1) + File.separator + hex.substring(1, 2) + File.separator + hex);

            mFileLookupCache.put((int)mapping.oId, result);
        }

        return result;
    }

}
