/*
 * Adapts a RAM entry to the AbsBlobImpl contract for writers: getDAO hands out an object stream
 * whose writeObject stores the object as the entry's payload.
 */
package de.brilaro.lib.io.nfs.impl.ram;

import de.brilaro.lib.io.nfs.impl.fs.AbsBlobImpl;

import java.io.IOException;
import java.io.ObjectOutputStream;

public class BlobObjectOutputStream extends AbsBlobImpl<ObjectOutputStream>
{
    private ObjectOutputStream mOut;

    public BlobObjectOutputStream(ImplRAMConnection.Data data) throws IOException
    {
        mOut = new FakeObjectOutputStream(data);
    }

    @Override
    public void close() throws IOException
    {
        mOut.close();
    }

    @Override
    public ObjectOutputStream getDAO()
    {
        return mOut;
    }
}
