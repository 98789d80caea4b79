/*
 * Implements a storage engine that keeps a SQLite key index in db.sql and serves reads as channels
 * over one shared data.bin file. init must run first: it opens both files, and every other method
 * uses them. process holds the instance lock and passes each call to processRead or processWrite.
 * A read looks up the KeyEntity, builds a BlobReadChannel over the shared FileChannel at the
 * entry's oId and dataLength, and runs the transferable's onTransact and onCommit. A write runs
 * inside a SQLite transaction that commits the entry's insert and update together or not at all.
 */
package de.brilaro.optiety.nfsSQL;

import android.content.Context;

import de.brilaro.lib.io.ByteArrayOutputStream;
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
import de.brilaro.lib.sql.BaseSQLiteHelper;
import de.brilaro.lib.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Iterator;

/**
 * Storage engine that keeps the key index in SQLite and the blob data in a single data file.
 */
public class BackendSQLFixedBlobs implements BackendStorageEngine {
    /**
     * Index with one KeyEntity per key; it is null until init has run.
     */
    private KeySQLiteHelper mInodes;
    private File mBase;
    private RandomAccessFile mFile;
    /**
     * Channel of data.bin, shared by every BlobReadChannel this engine creates; each channel reads
     * the region named by the entry's oId and dataLength.
     */
    private FileChannel mCFile;
    private Context mContext;

    @Override
    public void init(File base, PersistenceConnection parent, PartitionOptions options) throws IOException {
        mBase = base;
        mContext = parent.getAndroidContext();
        initDB();
    }

    /**
     * Both files sit directly under the base folder; opening data.bin in "rw" mode creates it when
     * it does not exist yet.
     */
    private void initDB() throws IOException {
        BaseSQLiteHelper.BaseSQLSettings settings = new BaseSQLiteHelper.BaseSQLSettings();
        settings.dbFilename = new File(mBase, "db.sql").getAbsolutePath();
        mInodes = new KeySQLiteHelper(mContext, settings);

        mFile = new RandomAccessFile(new File(mBase, "data.bin"), "rw");
        mCFile = mFile.getChannel();
    }


    @SuppressWarnings("unchecked")
    private <E> AbsBlobImpl<E> createAccessWrite(KeyEntity file, IOTransferable<E> transferable, boolean read) throws IOException {
        Class<E> klass = transferable.getTransferClass();
        if (klass == LocatedWriteableByteChannel.class) {
            int len = (int) file.dataLength;
            return (AbsBlobImpl<E>) new BlobWriteChannel(mCFile, file.oId, len);
        } else {
            throw new IllegalArgumentException("unsupported transfer type: " + klass);
        }
    }

    @SuppressWarnings("unchecked")
    private <E> AbsBlobImpl<E> createAccessRead(KeyEntity file, IOTransferable<E> transferable, boolean read) throws IOException {
        Class<E> klass = transferable.getTransferClass();
        if (klass == LocatedReadableByteChannel.class) {
            int len = (int) file.dataLength;
            return (AbsBlobImpl<E>) new BlobReadChannel(mCFile, file.oId, len);
        } else  {
            throw new IllegalArgumentException("unsupported transfer type: " + klass);
        }
    }

    private <E> void processRead(Key key, Quota quota, IOTransferable<E> transferable) throws IOException {
        AbsBlobImpl<E> blob = null;
        try {
            // An unknown key throws FileNotFoundException inside the try, so the transferable
            // still gets onFail and the caller gets an IOException with that cause.
            KeyEntity entry = mInodes.get(key.getData(), null);
            if (entry == null) {
                throw new FileNotFoundException("key is unkown");
            }
            ByteArrayInputStream in = new ByteArrayInputStream(entry.data);
            blob = createAccessRead(entry, transferable, true);
            blob.updateReferences(quota, true, key);
            transferable.onTransact(blob);
            transferable.onCommit();
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e(getClass(),t);
            transferable.onFail(t);
            throw new IOException(t);
        }

    }

    private <E> void processWrite(Key key, Quota quota, IOTransferable<E> transferable) throws IOException {
        AbsBlobImpl<E> blob = null;
        // The inner catch always rethrows, so setTransactionSuccessful is reached only when the
        // whole write finished; the finally then ends the transaction or rolls it back.
        mInodes.beginTransaction();
        try {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                blob.updateReferences(quota, false, key);
                transferable.onTransact(blob);
                blob.close();
                KeyEntity entry = mInodes.get(key.getData(), null);
                // A new key gets its row inserted first and updated with data and length below,
                // inside the same transaction.
                if (entry == null) {
                    entry = new KeyEntity();
                    entry.key = key.getData();
                    mInodes.insert(entry);
                }
                entry.data = out.getArray();
                entry.dataLength = out.getCount();

                mInodes.update(entry);
                transferable.onCommit();
            } catch (Throwable t) {
                t.printStackTrace();
                Log.e(getClass(),t);
                transferable.onFail(t);
                throw new IOException(t);
            }
            mInodes.setTransactionSuccessful();
        } finally {
            mInodes.endOrRollbackTransaction();
        }
    }

    public KeyEntity lookupFreeNode() {
        return null;
    }


    @Override
    public synchronized <E> void process(Key key, Quota quota, IOTransferable<E> transferable, boolean read) throws IOException {
        // The null check runs before dispatch, so no onFail callback happens for it.
        if (transferable == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }

        if (read) {
            processRead(key, quota, transferable);
        } else {
            processWrite(key, quota, transferable);
        }
    }

    @Override
    public synchronized void delete(Key key) throws IOException {
        // Only the index row is removed; nothing in data.bin is touched here.
        mInodes.delete(key.getData());
    }

    @Override
    public synchronized void clear() throws IOException {
        mInodes.clear();
    }

    @Override
    public synchronized Iterator<Key> listEntries() throws IOException {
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
        // An unknown key reports 0 bytes instead of throwing.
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
            // Every class is rejected, so direct access is never available from this engine.
            throw new IllegalArgumentException("the given class is of an unsupported type: " + clazz);
    }

}
