/*
 * Adapts a synchronous PersistenceConnection to read and write Externalizable objects through
 * DataInputStream and DataOutputStream, under one partition fixed at construction. Each read and
 * each write builds a one-shot callback that gives the connection the caller's object, and the
 * connection reports back through onComplete. Read takes its result from an ObjectPointer as soon
 * as mConnection.read returns, so the callback must have run by then. The other operations forward
 * straight to the connection with the stored partition.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Externalizable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.SynchronousLocatedPersistenceView;
import de.brilaro.lib.utils.ObjectPointer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A synchronous located view backed by a connection, providing
 * read / write  access by de.brilaro.lib.io.nfs.Externalizable objects, utilizing
 * a DataInputStream / DataOutputStream.
 * The partition to be used can be configured, since this is a located view
 *
 */
public class SyncLocatedExternalizableDinDoutView
        implements
        SynchronousLocatedPersistenceView<Externalizable<DataInputStream, DataOutputStream>> {

    private PersistenceConnection mConnection;

    private String mPartition;

    /**
     * @param pc        a synchronous connection
     * @param partition the partition from the connection
     */
    public SyncLocatedExternalizableDinDoutView(
            PersistenceConnection pc,
            String partition) {
        mConnection = pc;
        // Asynchronous connections are rejected because read expects the callback to have run by
        // the time the connection call returns.
        if (!pc.isSynchron()) {
            throw new IllegalArgumentException(
                    "only supporting synchronous connection");
        }

        mPartition = partition;
    }

    @Override
    public Externalizable<DataInputStream, DataOutputStream> read(Key hc,
            final Externalizable<DataInputStream, DataOutputStream> reuse)
            throws IOException {

        // A missing key returns null before the reuse check runs, so a null reuse object is an
        // error only when the key exists.
        if (!mConnection.exists(mPartition, hc)) {
            return null;
        }

        if (reuse == null) {
            throw new IllegalArgumentException(
                    "please provide a reuse object");
        }

        // The anonymous callback cannot assign a local variable, so it writes its result into this
        // holder instead.
        final ObjectPointer<Externalizable<DataInputStream, DataOutputStream>> res = new ObjectPointer<>();
        IOExtDInStreamRead er = new IOExtDInStreamRead() {

            @Override
            public void onComplete(
                    Externalizable<DataInputStream, DataOutputStream> obj,
                    boolean failed) {
                // On failure res.value stays null. Read therefore returns null both for a missing
                // key and for a failed read.
                if (!failed) {
                    res.value = obj;
                }
            }

            @Override
            public Externalizable<DataInputStream, DataOutputStream> getExternalizable() {
                // The connection gets the caller's reuse object to fill, so no new Externalizable
                // is created here.
                return reuse;
            }
        };

        mConnection.read(mPartition, hc, er);


        return res.value;
    }

    @Override
    public void write(Key hc,
            final Externalizable<DataInputStream, DataOutputStream> object)
            throws IOException {
        // This callback only supplies the object to serialize. Its onComplete does nothing with
        // the failed flag, so write reports problems only through exceptions the connection
        // throws.
        IOExtDOutStreamWrite ew = new IOExtDOutStreamWrite() {

            @Override
            public void onComplete(
                    Externalizable<DataInputStream, DataOutputStream> res,
                    boolean failed) {
            }

            @Override
            public Externalizable<DataInputStream, DataOutputStream> getExternalizable() {
                return object;
            }
        };

        mConnection.write(mPartition, hc, ew);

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
