package de.brilaro.lib.io.nfs;

import java.io.IOException;

/**
 * This interface represents data of a single blob. {@link Externalizable} objects may rely on the 
 * {@link #getDataAccessObject(long)} method to obtain their view. It is absolutely necessary to call 
 * {@link #close()} since this allows the implementation to cleanup and prevent resource leaks.
 *
 * @param <E>
 *            the type of the data access object
 */
public interface BlobData<E> {

    /**
     * Returns an access object to the data using the given offset which can be greater than zero, if the blob to be read
     * is greater than the internal buffer of the implementation. The offset should be aligned to be as close as
     * possible to the buffer range.
     * 
     * @param offset
     *            the absolute offset within the blob data
     * @return the created access object simulating a file view on the underlying blob
     * @throws IOException
     */
    public E getDataAccessObject(long offset) throws IOException;

    /**
     * Cleans up any resources created during the access process. Do not forget to call this.
     * 
     * @throws IOException
     */
    public void close() throws IOException;
}
