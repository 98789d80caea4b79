/*
 * Adapts a RAM entry to the AbsBlobImpl contract for readers: getDAO hands out an object stream
 * whose readObject returns the entry's stored payload, and close releases that stream.
 */
package de.brilaro.lib.io.nfs.impl.ram;

import de.brilaro.lib.io.nfs.impl.fs.AbsBlobImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

public class BlobObjectInputStream extends AbsBlobImpl<ObjectInputStream>
{
    private ObjectInputStream mOin;

    public BlobObjectInputStream(ImplRAMConnection.Data data) throws StreamCorruptedException, IOException
    {
        mOin = new FakeObjectInputStream(data);
    }

    @Override
    public void close() throws IOException
    {
        mOin.close();
    }

    @Override
    public ObjectInputStream getDAO()
    {
        return mOin;
    }
}
