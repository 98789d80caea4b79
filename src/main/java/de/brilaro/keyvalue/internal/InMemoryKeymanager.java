/*
 * Keeps the key entries of a key manager only in memory, in a concurrent map keyed by IKey. Each
 * transaction wraps that map in a TransactionalMapWrapper whose commit is refused once the manager
 * has been destroyed. Keys and entries are built by converting key bytes with the address type
 * given at construction, and the persistence methods do no I/O and always report success.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.transaction.TransactionFailedException;
import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.core.transaction.memory.TransactionalMapWrapper;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeymanager;
import de.brilaro.keyvalue.Key;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryKeymanager implements IKeymanager, Destroyable {

    private boolean mDestroyed;
    private byte mAdtType;
    /**
     * Shared by every transaction started here; a committed transaction writes into this map.
     */
    private ConcurrentHashMap<IKey, DATEntry> mEntries = new ConcurrentHashMap<IKey, DATEntry>();

    public InMemoryKeymanager(byte adtType) throws IOException {
        mAdtType = adtType;
    }

    @Override
    public TransactionableMap<IKey, DATEntry> transactionStart() {
        // Starting a transaction after destroy throws IllegalStateException, while committing one
        // that was open during destroy throws TransactionFailedException.
        checkThrowState();
        TransactionalMapWrapper<IKey, DATEntry> trans = new TransactionalMapWrapper<IKey, DATEntry>(
                mEntries) {
            @Override
            public void commitTransaction() {
                if (mDestroyed) {
                    throw new TransactionFailedException(
                            "cannot commit transaction, already closed");
                }
                super.commitTransaction();
            }

        };
        trans.startTransaction();
        return trans;
    }

    @Override
    public <K, V> void transactionRollback(TransactionableMap<K, V> handle) {
        handle.rollbackTransaction();
    }

    @Override
    public <K, V> void transactionCommit(TransactionableMap<K, V> handle)
            throws IOException {
        handle.commitTransaction();
    }

    public byte getADType() {
        return mAdtType;
    }

    @Override
    public void destroy() throws Exception {
        // Idempotent: a second call returns early; the flush does nothing here, then the manager
        // is marked destroyed.
        synchronized (this) {

            if (mDestroyed) {
                return;
            }
            persistenceFlush();
            mDestroyed = true;
        }
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * The key bytes are converted for this manager's address type before they are stored in the
     * entry.
     */
    @Override
    public ObjectDATEntry createEntry(IKey key, boolean lastIndex, long address,
                                      long userbits) {
        return new ObjectDATEntry(lastIndex, getADType(), address, userbits,
                DATEntry.convertAddress(key.getData(), getADType()), false);
    }

    @Override
    public IKey createKey(DATEntry entry) {
        return new Key(entry.getKey());
    }

    /**
     * The clone flag is not read; a new Key from the converted bytes is always returned.
     */
    @Override
    public IKey createKey(IKey blueprintKey, boolean clone) {
        return new Key(DATEntry.convertAddress(blueprintKey.getData(),
                getADType()));
    }

    private void checkThrowState() {
        if (mDestroyed) {
            throw new IllegalStateException("keymanager is already destroyed");
        }
    }

    /**
     * a DAT entry which additionally carries a payload object
     */
    public static class ObjectDATEntry extends DATEntry {
        /**
         * The payload is kept only in this object and is not passed to the DATEntry constructor.
         */
        private Object payloadObject;

        /**
         * create a new DAT entry for data access table
         *
         * @param lastentry
         * @param addressType
         * @param offset
         * @param expiration
         * @param key          the byte array representation of the key
         * @param forceOverlap
         */
        public ObjectDATEntry(boolean lastentry, byte addressType, long offset, long expiration, byte[] key, boolean forceOverlap) {
            super(lastentry, addressType, offset, expiration, key, forceOverlap);
        }

        public Object getPayloadObject() {
            return payloadObject;
        }

        public void setPayloadObject(Object payload) {
            this.payloadObject = payload;
        }
    }

    /**
     * Submits a task that returns true without inspecting anything, whatever the repair flag.
     */
    @Override
    public ListenableProgressFuture<FutureProgress, Boolean> persistenceScan(boolean repair) {
        return GCD.submit(this.toString(), new ProgressCallable<FutureProgress, Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return true;
            }
        });
    }

    @Override
    public boolean persistenceComplete() {
        return true;
    }

    @Override
    public void persistenceFlush() throws Exception {
        //nothing to do here
    }
}
