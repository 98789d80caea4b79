/*
 * Reads one Java-serialized object from an ObjectInputStream blob and hands it to the subclass's
 * onComplete from onCommit or onFail, clearing the held reference afterward.
 */
package de.brilaro.lib.io.nfs.impl;

import de.brilaro.lib.io.nfs.BlobData;
import de.brilaro.lib.io.nfs.IOTransferable;

import java.io.IOException;
import java.io.ObjectInputStream;

public abstract class IOSerializedRead implements IOTransferable<ObjectInputStream> {
    private Object mObj;


    @Override
    public Class<ObjectInputStream> getTransferClass() {
        return ObjectInputStream.class;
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
    public void onTransact(BlobData<ObjectInputStream> blob) throws IOException {
        try {
            mObj = blob.getDataAccessObject(-1).readObject();
        } catch (ClassNotFoundException c) {
            throw new IOException(c);
        }
    }

    public abstract void onComplete(Object obj,boolean failed);
}
