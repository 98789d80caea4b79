/*
 * Adapts a synchronous PersistenceConnection to store and load Serializable objects, taking the
 * partition on every call instead of fixing it at construction. Each read and write builds a
 * one-shot callback. The read callback leaves the loaded object in an ObjectPointer, which read
 * returns once the connection call is done. The write callback hands over the object as
 * Serializable.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.SynchronousPersistenceView;
import de.brilaro.lib.utils.ObjectPointer;

import java.io.IOException;
import java.io.Serializable;

/**
 * A synchronous view backed by a connection, providing read / write
 * access by Serializable objects, utilizing a
 * ObjectInputStream / ObjectOutputStream.
 */
public class SyncSerializableView
        implements
        SynchronousPersistenceView<Object> {

    private PersistenceConnection mConnection;

    /**
     * @param pc a synchronous connection
     */
    public SyncSerializableView(PersistenceConnection pc) {
        mConnection = pc;
        // Asynchronous connections are refused because read returns res.value immediately after
        // the connection call.
        if (!pc.isSynchron()) {
            throw new IllegalArgumentException(
                    "only supporting synchronous connection");
        }
    }

    @Override
    public Object read(String partition, Key hc, Object reuse)
            throws IOException {
        // For a key absent from the given partition, null is returned and nothing is read.
        if (!mConnection.exists(partition, hc)) {
            return null;
        }

        final ObjectPointer<Object> res = new ObjectPointer<>();
        IOSerializedRead readCallback = new IOSerializedRead() {

            @Override
            public void onComplete(Object obj, boolean failed) {
                // The failed flag is not checked, so a failed read returns whatever obj the
                // connection passed.
                res.value = obj;
            }

        };

        mConnection.read(partition, hc, readCallback);
        return res.value;
    }

    @Override
    public void write(String partition, Key hc, final Object object)
            throws IOException {
        IOSerializedWrite writeCallback = new IOSerializedWrite() {

            @Override
            public void onComplete(Object obj, boolean failed) {
            }

            @Override
            public Serializable getObjectToWrite() {
                // An object that is not Serializable throws ClassCastException only when the
                // connection calls this method during write.
                return (Serializable) object;
            }
        };

        mConnection.write(partition, hc, writeCallback);
    }

    @Override
    public boolean exists(String partition, Key hc) throws IOException {
        return mConnection.exists(partition, hc);
    }

    @Override
    public void delete(String partition, Key hc) throws IOException {
        mConnection.delete(partition, hc);

    }

}
