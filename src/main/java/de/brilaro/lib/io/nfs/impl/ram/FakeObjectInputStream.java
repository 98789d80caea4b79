/*
 * Object stream that reads no bytes: the no-argument super constructor makes readObject call the
 * override, which returns the entry's payload on every call, and close only drops the entry
 * reference.
 */
package de.brilaro.lib.io.nfs.impl.ram;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;

public class FakeObjectInputStream extends ObjectInputStream
{
    private ImplRAMConnection.Data mData;

    public FakeObjectInputStream(ImplRAMConnection.Data data) throws IOException
    {
        super();
        mData = data;
    }

    @Override
    protected Object readObjectOverride() throws OptionalDataException, ClassNotFoundException, IOException
    {
        return mData.payload;
    }

    @Override
    public void close() throws IOException
    {
        mData = null;
    }
}
