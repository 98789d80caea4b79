package de.brilaro.lib.io.nfs;

import java.io.IOException;

/**
 * Encloses the {@link PersistenceConnection} in a synchron manner.<br/>
 * <br/>
 * 
 * @see PersistenceManager
 */
public interface SynchronousPersistenceView<E> {
    /**
     * Returns the data as the given type which should be filled as well. An implementation may return the same object
     * passed in the <code>e</code> argument with new data but does not have to. Therafore accessing the old instance
     * might not be wise. For such reuse cases, better to call
     * {@link PersistenceConnection#read(String, Key, IOTransferable)} for that the corresponding object size is
     * available. When using this method with the same object instance as parameter, one will always deal with the same
     * amount of data. For instance reading streams without a correct buffer size can result in EOF situations.
     * 
     * @param partition
     *            the partition to access the data from
     * @param key
     *            the key to access the particular data
     * @param e
     *            the object to fill. Can be null or can be reused. The return value must match the type and will be
     *            implicitly casted as the type.
     * @return null or the filled object. The return type does strictly depend on the used view, the
     *         object of type E, which has been passed in and implicitly by the parameter types of the concrete the given
     *         {@link PersistenceConnection}
     */
    public E read(String partition, Key key, E e) throws IOException;

    /**
     * Holds an integrity state so one can be sure if a exists is a misc i/o error or not.
     */
    public boolean exists(String partition, Key key) throws IOException;

    /**
     * Stores e under the key in the partition, synchronously from the caller's view.
     */
    public void write(String partition, Key key, E e) throws IOException;
    
    /**
     * Deletes the not necessarily existing key definitively.
     */
    public void delete(String partition, Key key) throws IOException;
}
