/*
 * Object stream that writes no bytes: the no-argument super constructor routes writeObject to the
 * override, which replaces the entry's payload, and close only drops the entry reference.
 */
package de.brilaro.lib.io.nfs.impl.ram;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class FakeObjectOutputStream extends ObjectOutputStream
{
    private ImplRAMConnection.Data mData;

    public FakeObjectOutputStream(ImplRAMConnection.Data data) throws IOException
    {
        super();
        mData = data;
    }

    @Override
    protected void writeObjectOverride(Object object) throws IOException
    {
        mData.payload = object;
    }

    @Override
    public void close() throws IOException
    {
        mData = null;
    }
}
