/*
 * Synchronous read, write, existence, size and delete access to entries by key, bound to one
 * connection and the partition returned by getPartition.
 */
package de.brilaro.lib.io.nfs;

import java.io.IOException;

public interface SynchronousLocatedPersistenceView<E> {
    public E read(Key key, E e) throws IOException;
    public boolean exists(Key key) throws IOException;
    public void write(Key key, E e) throws IOException;
    public long getUsedBytes(Key key) throws IOException;
    public void delete(Key key) throws IOException;
    public PersistenceConnection getConnection();
    public String getPartition();
}
