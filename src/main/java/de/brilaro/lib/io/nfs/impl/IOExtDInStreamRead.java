/*
 * Fills an Externalizable from a DataInputStream blob and reports it back. onTransact asks the
 * subclass for the target object, stores it in mData and reads into it. onCommit and onFail then
 * pass mData to onComplete with the matching flag and clear it. On failure the reported object may
 * be null if onTransact never set it, or a partly read object.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.Externalizable;
import de.brilaro.lib.io.nfs.IOTransferable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class IOExtDInStreamRead implements IOTransferable<DataInputStream> {
    private Externalizable<DataInputStream,DataOutputStream> mData;
    @Override
    public Class<DataInputStream> getTransferClass() {
        return DataInputStream.class;
    }

    @Override
    public void onTransact(BlobData<DataInputStream> blob) throws IOException {
        mData = getExternalizable();
        mData.read(blob.getDataAccessObject(-1));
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
