/*
 * Writes one Serializable, taken from getObjectToWrite, to an ObjectOutputStream blob and reports
 * that object to onComplete on commit or fail.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.IOTransferable;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class IOSerializedWrite implements IOTransferable<ObjectOutputStream> {
    private Object mObj;

    @Override
    public Class<ObjectOutputStream> getTransferClass() {
        return ObjectOutputStream.class;
    }

    @Override
    public void onCommit() {
        onComplete(mObj, false);
        mObj = null;
    }

    @Override
    public void onFail(Throwable t) {
        onComplete(mObj, true);
        mObj = null;
    }

    @Override
    public void onTransact(BlobData<ObjectOutputStream> blob) throws IOException {
        // Kept before writeObject so a failed write still reports the object; both callbacks then
        // drop the reference.
        mObj = getObjectToWrite();
        blob.getDataAccessObject(-1).writeObject(mObj);
    }

    public abstract Serializable getObjectToWrite();

    public abstract void onComplete(Object obj,boolean failed);
}
