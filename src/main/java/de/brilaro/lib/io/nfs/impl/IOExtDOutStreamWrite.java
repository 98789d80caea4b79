/*
 * Writes an Externalizable through a DataOutputStream blob. onTransact takes the object from
 * getExternalizable, keeps it in mData and writes it to the stream. onCommit and onFail hand that
 * same object to onComplete, flagged failed or not, and then clear mData so the instance holds no
 * reference between transfers.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.Externalizable;
import de.brilaro.lib.io.nfs.IOTransferable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class IOExtDOutStreamWrite implements IOTransferable<DataOutputStream> {

    private Externalizable<DataInputStream,DataOutputStream> mData;
    @Override
    public Class<DataOutputStream> getTransferClass() {
        return DataOutputStream.class;
    }

    @Override
    public void onTransact(BlobData<DataOutputStream> blob) throws IOException {
        // Stored before writing, so onComplete still receives the object if write throws partway.
        mData = getExternalizable();
        mData.write(blob.getDataAccessObject(-1));
    }

    @Override
    public void onFail(Throwable t) {
        onComplete(mData, true);
        mData = null;
    }

    @Override
    public void onCommit() {
        onComplete(mData, false);
        mData = null;
    }

    public abstract Externalizable<DataInputStream,DataOutputStream> getExternalizable();

    public abstract void onComplete(Externalizable<DataInputStream,DataOutputStream> obj,boolean failed);
}
