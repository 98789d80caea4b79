/*
 * Serves a key-value keyspace from a single file in the BinarySearch layout, answering reads,
 * existence and size queries but refusing writes, deletes and clears. create(owner, props) must
 * run first: it takes the id and storage file from the properties and opens the store. Every later
 * method works on that open store until destroy closes it and sets the destroyed flag. The object
 * is its own transaction, so transactionStart returns this, and commit, rollback and flush do
 * nothing. Contents change only through update, which builds a fresh file beside the old one and
 * swaps it in.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.core.io.FileDataOutputStream;
import de.brilaro.core.lang.OperationNotSupportedException;
import de.brilaro.core.lang.RefInt;
import de.brilaro.keyvalue.BinarySearch;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceBackendReadonly;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.Key;
import de.brilaro.keyvalue.KeyspacePropertiesBuilder;
import de.brilaro.keyvalue.UnsupportedDataAccessException;
import de.brilaro.keyvalue.internal.AbsKeyspace;
import de.brilaro.keyvalue.stages.StoreByteArrayRead;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KeyspaceReadonly extends AbsKeyspace implements IKeyspaceBackendReadonly, IKeyspaceTransaction {
    /**
     * Open store over mDb; it is null after destroy, which is why the reading methods call
     * checkThrowState first.
     */
    private BinarySearch mStore;
    private File mDb;
    private String mName;
    private boolean mDestroyed;

    /**
     * Writes the keys, with each value supplied per key by callback, into f in the BinarySearch
     * layout; the stream is closed even when building fails.
     */
    public static void create(File f, List<byte[]> keys, BinarySearch.DataCallback callback) throws IOException {
        FileDataOutputStream stream = new FileDataOutputStream(f);
        try {
            BinarySearch.create(stream, keys, callback);
        } finally {
            stream.close();
        }
    }

    /**
     * Fails fast once destroy has run, because mStore is null from then on.
     */
    private void checkThrowState() {
        if (mDestroyed) {
            throw new IllegalStateException("keymanager is already destroyed");
        }
    }

    /**
     * Rebuilds the whole file: the store is closed, the new contents go to a sibling file named
     * with a .tmp suffix, that file replaces mDb, and the store is reopened. Being synchronized,
     * it cannot overlap read, exists or size.
     */
    @Override
    public synchronized void update(List<byte[]> keys, BinarySearch.DataCallback callback) throws IOException {

        mStore.close();
        File f = new File(mDb.getParentFile(), mDb.getName() + ".tmp");
        create(f, keys, callback);

        mDb.delete();
        f.renameTo(mDb);

        mStore.open(mDb);
        // Same cache strategy value that create applies after opening.
        mStore.setCacheStrategy(1);
    }

    /**
     * Copies every key and value of another keyspace into this one. Keys are gathered by iterating
     * a transaction of km, and the callback reads each value as bytes through that same
     * transaction. A value that reads as null aborts the rebuild, and any failure in the callback
     * is wrapped in a RuntimeException.
     */
    @Override
    public void update(final IKeyspace km) throws Exception {
        checkThrowState();
        List<byte[]> keys = new ArrayList<byte[]>();
        final IKeyspaceTransaction tx = km.transactionStart();
        try {
            for (IKey k : tx) {
                keys.add(k.getData());
            }
            update(keys, new BinarySearch.DataCallback() {
                @Override
                public byte[] getData(byte[] key, RefInt lengthOut) {
                    try {
                        byte[] data = tx.read(new Key(key), new StoreByteArrayRead());
                        if (data == null) {
                            throw new IllegalStateException();
                        }
                        lengthOut.set(data.length);
                        return data;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            });
        } finally {
            // The source transaction only read, so it is rolled back on success as well as on
            // failure.
            tx.rollback();
        }

    }

    @Override
    public void create(IKeyspacePool owner, Map<String, String> props) throws Exception {
        super.create(owner, props);
        KeyspacePropertiesBuilder b = new KeyspacePropertiesBuilder(props);


        mName = b.getId();
        mDb = b.getStorageFile();
        // A StorageFile property is required; without one this throws before any store exists.
        if (mDb == null) {
            throw new IllegalArgumentException("you need to specify a StorageFile");
        }

        mStore = new BinarySearch();
        mStore.open(mDb);
        mStore.setCacheStrategy(1);
    }

    @Override
    public synchronized void destroy() throws Exception {
        // A second call returns at once, so destroy is idempotent and finalize can call it again.
        if (mDestroyed) {
            return;
        }
        mStore.close();
        mDestroyed = true;
        mStore = null;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    /**
     * No separate transaction object is created; callers get this keyspace itself.
     */
    @Override
    public IKeyspaceTransaction transactionStart() throws Exception {
        checkThrowState();
        return this;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Releases the store on garbage collection if destroy was never called.
     */
    @Override
    public void finalize() throws Throwable {
        destroy();
        super.finalize();
    }


    /**
     * Wraps the store's byte-array key iterator, turning each key into a Key; remove is passed
     * through to the store iterator.
     */
    @Override
    public Iterator<IKey> iterator() {
        checkThrowState();
        return new Iterator<IKey>() {
            private Iterator<byte[]> tmp = mStore.iterator();

            @Override
            public boolean hasNext() {
                return tmp.hasNext();
            }

            @Override
            public IKey next() {
                return new Key(tmp.next());
            }

            @Override
            public void remove() {
                tmp.remove();
            }
        };
    }

    /**
     * Returns null for an absent key without calling tx. Otherwise tx receives a context bound to
     * this key that can read ranges, report the size or open a stream, but cannot hand out a File.
     */
    @Override
    public synchronized <Type> Type read(final IKey key, ICustomTransactionStage<IReadContext, Type> tx) throws Exception {
        checkThrowState();
        if (!mStore.exists(key.getData())) {
            return null;
        }
        IReadContext cntx = new IReadContext() {
            @Override
            public void read(long position, ByteBuffer buffer, int bufferOffset, int length) throws IOException, UnsupportedDataAccessException, BufferOverflowException {
                // The position is narrowed to int before it reaches the store.
                mStore.read(key.getData(), (int) position, buffer, bufferOffset, length);
            }

            @Override
            public long getSize() throws IOException {
                return mStore.getSize(key.getData());
            }

            @Override
            public InputStream getAsInputStream() throws IOException, UnsupportedDataAccessException {
                return mStore.openInputstream(key.getData());
            }

            @Override
            public File getAsFile() throws IOException, UnsupportedDataAccessException {
                throw new UnsupportedDataAccessException();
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
            public boolean supportsRead() {
                return true;
            }
        };
        return tx.process(cntx);
    }

    /**
     * Writes, deletes and clear are refused; contents change only through update.
     */
    @Override
    public void write(IKey key, ICustomTransactionStage<IWriteContext, Void> tx) throws Exception {
        throw new OperationNotSupportedException();
    }

    @Override
    public synchronized boolean exists(IKey key) throws Exception {
        checkThrowState();
        return mStore.exists(key.getData());
    }

    @Override
    public synchronized long size(IKey key) throws Exception {
        checkThrowState();
        return mStore.getSize(key.getData());
    }

    @Override
    public void delete(IKey key) throws Exception {
        throw new OperationNotSupportedException();
    }

    @Override
    public Iterator<IKey> list() throws Throwable {
        return iterator();
    }

    /**
     * crashDown, persistenceFlush, commit and rollback have nothing to do, because nothing is ever
     * buffered for writing.
     */
    @Override
    public void crashDown() throws Exception {

    }

    @Override
    public void clear() throws Exception {
        throw new OperationNotSupportedException();
    }

    @Override
    public void persistenceFlush() throws Exception {

    }

    @Override
    public void commit() throws Exception {

    }

    @Override
    public void rollback() throws Exception {

    }
}
