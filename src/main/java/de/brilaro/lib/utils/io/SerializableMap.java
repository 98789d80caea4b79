/*
 * Offers a key-value map with two backings: an in-memory HEAPObjectStore and a
 * BlockingSerializableObjectStore that writes to the app's private files. Its get and put methods
 * wrap the callback-based store API into plain calls. This works because both stores run their
 * callbacks before read or write returns, so the result captured in an ObjectPointer is set by the
 * time it is returned. Failures are logged, and gets fall back to a default value.
 */
package de.brilaro.lib.utils.io;

import android.content.Context;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.ObjectPointer;
import de.brilaro.lib.utils.io.TransactiveObjectStore.ObjectTransactionRead;
import de.brilaro.lib.utils.io.TransactiveObjectStore.ObjectTransactionWrite;

@Deprecated
public class SerializableMap {

    private TransactiveObjectStore mHeapStore = new HEAPObjectStore();
    private TransactiveObjectStore mPersistentStore;

    public SerializableMap(Context context) {
        mPersistentStore = new BlockingSerializableObjectStore(context);
    }

    public void putMemory(final String key, final Object obj) {

        // Write failures are only logged as warnings; the caller gets no signal.
        mHeapStore.write(key, obj, new ObjectTransactionWrite() {
            @Override
            public void onPrepared(TransactiveObjectStore store) {
            }

            @Override
            public void onFail(TransactiveObjectStore store, Throwable t) {
                Log.w(getClass(), t, "can't store object ", obj);
            }


            @Override
            public void onWritten(TransactiveObjectStore store, Object object) {
            }
        });
    }

    public void putPersistent(final String key, final Object obj) {
        // As in putMemory, failures are only logged, here at error level, and the caller gets no
        // signal.
        mPersistentStore.write(key, obj, new ObjectTransactionWrite() {
            @Override
            public void onPrepared(TransactiveObjectStore store) {
            }

            @Override
            public void onFail(TransactiveObjectStore store, Throwable t) {
                Log.e(getClass(), t, "can't store object ", obj);

            }

            @Override
            public void onWritten(TransactiveObjectStore store, Object object) {
            }
        });

    }


    public Object getMemory(final String key) {
        return getMemory(key, null);
    }

    /**
     * The default is used only when the store reports failure, that is, for an unknown key; a key
     * stored as null yields null.
     */
    public <E> E getMemory(final String key, final E defaultValue) {
        final ObjectPointer<E> value = new ObjectPointer<E>();

        mHeapStore.read(key, new ObjectTransactionRead() {

            @Override
            public void onRead(TransactiveObjectStore store, Object object) {
                // The cast is unchecked, so a stored value of another type fails with a
                // ClassCastException where the caller uses the result.
                value.value = (E) object;
            }

            @Override
            public void onPrepared(TransactiveObjectStore store) {
            }

            @Override
            public void onFail(TransactiveObjectStore store, Throwable t) {
                value.value = defaultValue;
                Log.w(getClass(), "can't get object: ", key);
            }
        });

        return value.value;
    }

    public Object getPersistent(String key) {
        return getPersistent(key, null);
    }

    /**
     * A key stored as null is read back from disk, fails because its file was deleted, and so
     * yields the default.
     */
    public <E> E getPersistent(final String key, final E defaultValue) {
        final ObjectPointer<E> value = new ObjectPointer<E>();

        mPersistentStore.read(key, new ObjectTransactionRead() {

            @Override
            public void onRead(TransactiveObjectStore store, Object object) {
                value.value = (E) object;
            }

            @Override
            public void onPrepared(TransactiveObjectStore store) {
            }

            @Override
            public void onFail(TransactiveObjectStore store, Throwable t) {
                value.value = defaultValue;
                Log.w(getClass(), "can't get object: ", key);
            }
        });

        return value.value;
    }

    public TransactiveObjectStore getMemoryStore() {
        return mHeapStore;
    }

    public TransactiveObjectStore getPersistentStore() {
        return mPersistentStore;
    }

}
