/*
 * Blocking read and write of Externalizable objects over DataInputStream and DataOutputStream on
 * any partition of a synchronous PersistenceConnection. read fills a caller-supplied object
 * through an anonymous IOExtDInStreamRead and returns it through an ObjectPointer set in
 * onComplete. write wraps the given object in an IOExtDOutStreamWrite. Both rely on the connection
 * finishing the transfer before the call returns.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.Externalizable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.SynchronousPersistenceView;
import de.brilaro.lib.utils.ObjectPointer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Synchronous view on a persistence connection for externalizable objects.
 */
public class SyncExternalizableDinDoutView implements SynchronousPersistenceView<Externalizable<DataInputStream, DataOutputStream>> {
    private PersistenceConnection mConnection;

    public SyncExternalizableDinDoutView(PersistenceConnection connection) {
        mConnection = connection;
        if (!mConnection.isSynchron()) {
            throw new IllegalArgumentException("only supporting synchronous connection");
        }
    }

    @Override
    public Externalizable<DataInputStream, DataOutputStream> read(String partition, Key hc, final Externalizable<DataInputStream, DataOutputStream> reuse) throws IOException {
        // The existence check comes first, so a missing key returns null even when reuse is null;
        // the argument check only fires for existing keys.
        if (!mConnection.exists(partition, hc)) {
            return null;
        }

        // Data is read into this object rather than into a new one, so there is nothing to fill
        // without it.
        if (reuse == null) {
            throw new IllegalArgumentException("please provide a reuse object");
        }

        final ObjectPointer<Externalizable<DataInputStream, DataOutputStream>> res = new ObjectPointer<Externalizable<DataInputStream, DataOutputStream>>();
        IOExtDInStreamRead er = new IOExtDInStreamRead() {
            @Override
            public void onComplete(Externalizable<DataInputStream, DataOutputStream> obj, boolean failed) {
                // Left unset on failure, so a partly filled reuse object is not returned.
                if (!failed) {
                    res.value = obj;
                }
            }

            @Override
            public Externalizable<DataInputStream, DataOutputStream> getExternalizable() {
                // This same reuse instance is what onComplete receives and what read returns on
                // success.
                return reuse;
            }
        };

        mConnection.read(partition, hc, er);
        // Null here means the read failed or onComplete was never called, since res starts unset.
        return res.value;
    }

    @Override
    public void write(String partition, Key hc, final Externalizable<DataInputStream, DataOutputStream> object) throws IOException {

        IOExtDOutStreamWrite ew = new IOExtDOutStreamWrite() {
            @Override
            public void onComplete(Externalizable<DataInputStream, DataOutputStream> obj, boolean failed) {

            }

            @Override
            public Externalizable<DataInputStream, DataOutputStream> getExternalizable() {
                return object;
            }

        };
        mConnection.write(partition, hc, ew);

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
