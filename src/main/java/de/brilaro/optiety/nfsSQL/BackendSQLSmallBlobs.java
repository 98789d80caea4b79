/*
 * Stores each blob's bytes directly in a SQLite row, KeyEntity.data, in db.sql under the base
 * folder. init must run first to open the database. A write serializes through a DataOutputStream-
 * or ObjectOutputStream-based blob into an in-memory buffer, then inserts or updates the row
 * inside a transaction. A read wraps the stored bytes, limited to dataLength, in a
 * ByteArrayInputStream and hands the matching input blob to the transferable. The whole blob is
 * held in memory on both paths, and process serializes all calls on the instance lock.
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
import de.brilaro.lib.io.nfs.impl.fs.BlobDataInputStream;
import de.brilaro.lib.io.nfs.impl.fs.BlobDataOutputStream;
import de.brilaro.lib.io.nfs.impl.fs.BlobObjectInputStream;
import de.brilaro.lib.io.nfs.impl.fs.BlobObjectOutputStream;
import de.brilaro.lib.sql.BaseSQLiteHelper;
import de.brilaro.lib.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Storage engine that keeps small blobs directly in the SQLite table, without copy on write.
 */
public class BackendSQLSmallBlobs implements BackendStorageEngine {
    private KeySQLiteHelper mInodes;
    private File mBase;
    private Context mContext;

    @Override
    public void init(File base, PersistenceConnection parent, PartitionOptions options) {
        mBase = base;
        mContext = parent.getAndroidContext();
        initDB();
    }

    private void initDB() {
        BaseSQLiteHelper.BaseSQLSettings settings = new BaseSQLiteHelper.BaseSQLSettings();
        settings.dbFilename = new File(mBase, "db.sql").getAbsolutePath();
        mInodes = new KeySQLiteHelper(mContext, settings);
    }

    /**
     * The transfer class is compared with ==, so only DataInputStream or ObjectInputStream itself
     * is accepted; a subclass throws IllegalArgumentException.
     */
    private <E> AbsBlobImpl<E> createAccessRead(InputStream file, IOTransferable<E> transferable) throws IOException {
        Class<E> klass = transferable.getTransferClass();

        AbsBlobImpl impl;
        if (klass == DataInputStream.class) {
            impl = new BlobDataInputStream(file);
        } else if (klass == ObjectInputStream.class) {
            impl = new BlobObjectInputStream(file);
        } else {
            throw new IllegalArgumentException("unsupported transfer type: " + klass);
        }

        return impl;
    }

    /**
     * Same rule for writes: only DataOutputStream or ObjectOutputStream itself is accepted.
     */
    private <E> AbsBlobImpl<E> createAccessWrite(OutputStream file, IOTransferable<E> transferable) throws IOException {
        Class<E> klass = transferable.getTransferClass();

        AbsBlobImpl impl;
        if (klass == DataOutputStream.class) {
            impl = new BlobDataOutputStream(file);
        } else if (klass == ObjectOutputStream.class) {
            impl = new BlobObjectOutputStream(file);
        } else {
            throw new IllegalArgumentException("unsupported transfer type: " + klass);
        }

        return impl;
    }

    private <E> void processRead(Key key, Quota quota, IOTransferable<E> transferable) throws IOException {
        try {
            KeyEntity entry = mInodes.get(key.getData(), null);
            if (entry == null) {
                throw new FileNotFoundException("key is unkown");
            }
            // The write stores out.getArray() and out.getCount() separately, so data may hold more
            // bytes than were written; with a 32-byte array and dataLength 10, the reader sees
            // only the first 10.
            ByteArrayInputStream in = new ByteArrayInputStream(entry.data, 0, (int) entry.dataLength);

            AbsBlobImpl<E> blob = null;

            blob = createAccessRead(in, transferable);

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

        // The inner catch rethrows, so setTransactionSuccessful is reached only after a complete
        // write; otherwise the finally rolls back the insert and the update together.
        mInodes.beginTransaction();
        try {
            try {

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                AbsBlobImpl<E> blob;

                blob = createAccessWrite(out, transferable);

                blob.updateReferences(quota, false, key);
                transferable.onTransact(blob);
                // Closing before reading the buffer pushes any bytes still buffered by the
                // wrapping stream, such as an ObjectOutputStream's block data, into out.
                blob.close();
                KeyEntity entry = mInodes.get(key.getData(), null);
                // A new key gets its row inserted first and filled with data by the update below,
                // in the same transaction.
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
        // The data lives in the row, so deleting the row removes the blob entirely.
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
        // Returns the serialized byte count recorded at the last write, or 0 for an unknown key.
        KeyEntity e = mInodes.get(key.getData(), null);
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
