/*
 * Adapts a synchronous PersistenceConnection to store and load Serializable objects in one
 * partition fixed at construction. Read and write each create a one-shot callback for the
 * connection. The read callback copies the loaded object into an ObjectPointer, which read returns
 * once the connection call has come back. The write callback supplies the object cast to
 * Serializable. The other methods pass straight through with the stored partition.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;
import de.brilaro.lib.utils.ObjectPointer;

import java.io.IOException;
import java.io.Serializable;

/**
 * A synchronous located view backed by a connection, providing
 * read / write  access by Serializable objects, utilizing
 * a ObjectInputStream / ObjectOutputStream.
 * The partition to be used can be configured, since this is a located view
 *
 */
public class SyncLocatedSerializableView
        implements SynchronousLocatedPersistenceView<Object> {

    private PersistenceConnection mConnection;

    private String mPartition;

    /**
     * @param pc        a synchronous connection
     * @param partition the partition from the connection
     */
    public SyncLocatedSerializableView(
            PersistenceConnection pc,
            String partition) {
        mConnection = pc;
        if (!pc.isSynchron()) {
            // Read returns res.value right after the connection call, which works only if the
            // connection runs the callback before returning; hence only synchronous connections
            // are allowed.
            throw new IllegalArgumentException(
                    "only supporting synchronous connection");
        }

        mPartition = partition;
    }

    @Override
    public Object read(Key hc, Object reuse)
            throws IOException {
        // A missing key returns null without any read being attempted.
        if (!mConnection.exists(mPartition, hc)) {
            return null;
        }

        final ObjectPointer<Object> res = new ObjectPointer<>();
        IOSerializedRead sr = new IOSerializedRead() {

            @Override
            public void onComplete(Object obj, boolean failed) {
                // The object is stored whatever the failed flag says, so read returns whatever the
                // connection passed as obj.
                res.value = obj;
            }
        };

        mConnection.read(mPartition, hc, sr);


        return res.value;
    }

    @Override
    public void write(Key hc, final Object object) throws IOException {

        IOSerializedWrite sw = new IOSerializedWrite() {

            @Override
            public void onComplete(Object obj, boolean failed) {
            }

            @Override
            public Serializable getObjectToWrite() {
                // The cast runs only when the connection asks for the object, so an argument that
                // is not Serializable fails inside mConnection.write with a ClassCastException.
                return (Serializable) object;
            }
        };

        mConnection.write(mPartition, hc, sw);
    }

    @Override
    public boolean exists(Key hc) throws IOException {
        return mConnection.exists(mPartition, hc);
    }

    @Override
    public void delete(Key hc) throws IOException {
        mConnection.delete(mPartition, hc);

    }

    @Override
    public String getPartition() {
        return mPartition;
    }

    @Override
    public PersistenceConnection getConnection() {
        return mConnection;
    }

    @Override
    public long getUsedBytes(Key hc) throws IOException {
        return mConnection.getUsedBytes(mPartition, hc);
    }

    @Override
    protected void finalize() throws Throwable {
        // The partition is flushed when the collector finalizes this view, not after each write.
        mConnection.flush(mPartition);
        super.finalize();
    }
}
