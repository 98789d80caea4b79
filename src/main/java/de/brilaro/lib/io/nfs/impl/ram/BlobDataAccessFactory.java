package de.brilaro.lib.io.nfs.impl.ram;

import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.impl.fs.AbsBlobImpl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Chooses the RAM blob implementation by the exact transfer class, so subclasses of the stream
 * types are not matched.
 */
public class BlobDataAccessFactory
{
    /**
     * Returns a type corresponding AbsBlobImpl based on the transfer class
     * of the given transferable.
     *
     * An impl is doing the necessary conversation from IO to RAM.
     *
     * @param <E>
     *            the data access class hint
     * @param data
     *            the data for the impl
     * @param transferable
     *            the transferable
     * @param read
     *            the read type
     * @return the AbsBlobImpl impl
     * @throws IOException
     */
    public <E> AbsBlobImpl<E> createAccess(ImplRAMConnection.Data data,
                                           IOTransferable<E> transferable,
                                           boolean read) throws IOException
    {
        // The read flag is not consulted here; the requested class alone decides between input and
        // output access.
        Class<E> klass = transferable.getTransferClass();

        AbsBlobImpl impl;

        if (klass == ObjectInputStream.class)
        {
            impl = new BlobObjectInputStream(data);
        }
        else if (klass == ObjectOutputStream.class)
        {
            impl = new BlobObjectOutputStream(data);
        }
        else
        {
            // Any other transfer class is rejected; the caller's catch turns this into an
            // IOException and reports it to the transferable.
            throw new IllegalArgumentException("unsupported transfer type: " + klass);
        }

        return impl;
    }
}
