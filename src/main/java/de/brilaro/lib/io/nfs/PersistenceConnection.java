package de.brilaro.lib.io.nfs;

import android.content.Context;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Defines an access method to a persistent storage. A connection can be integrated 
 * in a view, but does not have to, so one can define an access to a source which uses the same
 * byte persistence logic, but different views on the data, depending on the users
 * needs.<br/> <br/>
 * One of the most powerful issues of this library is the possibility to define connections and views as it's needed. 
 * Using this strategy, it is possible to decouple the logic to read or write data and the 'f'ile layout on their persistence
 * medium, which could be some Ethernets, clusterings or simply memory storage. This interface
 * is thread safe, the implementation must not ensure that access to it must be synchronized. Each
 * method will be executed atomarly. Each method has to pass a partition name which indicates a persistent
 * storage section. Only data within such a section can be managed lateron.<br/>
 * <br/>
 * Almost all methods operate on Keys. A Key defines the filename or internal position. A Key could be 
 * build in various ways, e.g. just a constant string, a string by md5 via certain strategies and so on.
 * See {@link Key}.<br/>
 */
public interface PersistenceConnection {

    /**
     * Pushes pending data of the named partition to the backend. Every method of this interface
     * takes the partition name as a string and operates only inside that section.
     */
    public void flush(String partition) throws IOException;
    
    /**
     * A connection is closed, if the method {@link #close()} was called, otherwise it is still open.
     *
     * @return
     *              true, if the connection is closed, otherwise it returns false.
     * @throws IOException
     *              if for example the method was not callable or for some reasons, if it could not be answered.
     */
    public boolean isClosed() throws IOException;
    
    /**
     * The information, if a connection is synchron or not cant be specified at runtime since the
     * {@link SynchronousPersistenceView} would not make sense then. It should better by consistent.
     *
     * @return
     *              true if this connection operates synchronous exclusively which means reading the data instantly after
     *              writing is garanteed, or false if the connection operates asynchronous, which
     *              means that read or write has to be implemented by anything using the
     *              {@link IOTransferable} interface.
     */
    public boolean isSynchron();
    
    /**
     * Returns the android context for a connection. If no android connection was not used as backend, it will return null.
     * This could determine, if a backend uses a particular android only storage way or not.
     */
    public Context getAndroidContext();
    
    /**
     * Asynchronously reads the data referenced by the key within the partition. An implementation should immediately
     * return. The results are passed as stream etc. to the given {@link IOTransferable}. If the key is not found, it should
     * prints to stderr and just return. Each exception should be delegated to {@link IOTransferable#onFail(Throwable)} method.
     * There is one special case for further investigations:<br/> IF onFail(...) and re-throwing the exception to the backend 
     * module is implemented at the same time, this would lead into trouble, since the next in queue gets its turn.
     * Using the "proper" way throwing an exception and do NOT recycle the data, and instead discard the item, and continuing
     * will lead into memory leaks.
     * 
     * @param partition
     *          the partition to query for the key
     * @param key
     *          the key to retrieve the data stream from
     * @throws IOException
     *              if anything went wrong.
     */
    public <E> void read(String partition, Key key, IOTransferable<E> readable) throws IOException;

    /**
     * Since very large data blobs cannot be managed as byte buffers like streams can,
     * most libraries operate with a {@link DataInputStream} or a {@link DataOutputStream}
     * on top of a file descriptor, which is typically a {@link File}. This Method retrieves
     * a class which outputs as long as the type makes sense. In no cases this class contains
     * more than it says simply because it would be a waste of resources. In a few situations, 
     * it would be the same and can be documented. Not implemented types result in an {@link UnsupportedOperationException}. 
     * Why the hell is the Method synchronous then ? On some disk based persistences, it does not make sense to move a file descriptor around, so this keeps things
     * as easy as possible.
     *
     *
     * @param partition
     *              the partition where this key must exist
     * @param key
     *              the key to find the file descriptor, which can be written or read by pure files. 
     * @param outputClass
     *              the class to document the return value, implicit by the parameter
     * @return
     *              a class instance which was requested by the class parameter
     * @throws IOException
     *              if anything went wrong.
     * @throws UnsupportedOperationException
     *              if the implementation does not support the requested class.
     * @throws QuotaException 
     *              if this would violate the quota.
     */
    public <E> E openDirect(String partition, Key key, Class<E> outputClass) throws IOException;
    
    
    /**
     * Asynchronously writes the data referenced by the key within the partition. An implementation should immediately
     * return. The results are passed as stream etc. to the given {@link IOTransferable}. If the key is not found, it should
     * prints to stderr and just return.  Each exception should be delegated to {@link IOTransferable#onFail(Throwable)} method. see {@link #read(String, Key, IOTransferable)}
     * when expecting the given object on an onCommit call to return to predict the behaviour of an onFail call.
     * 
     * @param partition
     *          the partition to query for the key
     * @param key
     *          the key to retrieve the data stream from
     * @throws IOException
     *              if anything went wrong.
     */
    public <E> void write(String partition, Key key, IOTransferable<E> readable) throws IOException;
    
    /**
     * Checks the persistence storage, if the given key exists in the partition. If the partition is invalid, 
     * it will silently return false, since no exception is expected due to an implausible argument.
     * @param partition
     *          the partition to query for the key
     * @param key
     *          the key to retrieve the data stream from
     */
    public boolean exists(String partition, Key key) throws IOException;
    
    /**
     * Returns the number of bytes used currently for the partition.
     * @param partition
     *            the partition to query for the key
     */
    public long getUsedBytes(String partition) throws IOException;
    
    /**
     * Returns the number of bytes used currently by the entry of the given key in the partition.
     * @param partition
     *          the partition to query for the key
     * @param key
     *          the key of the entry
     */
    public long getUsedBytes(String partition, Key key) throws IOException;
    
    /**
     * Returns true if and only if the partition exists. This method treats an empty partition as an existing one.
     * @param partition
     *            a valid partition name, which exists or doeasn't.
     * @return
     *            true if this partition exists, false otherwise.
     */
    public boolean partitionExists(String partition) throws IOException;
    
    /**
     * Returns the set of all partitions, which are reserved for use on the persistence medium.
     * @return
     *            the sizes and quotas attached to a certain partition.
     */
    public List<Partition> getPartitions() throws IOException;
    
    /**
     * Removes the data referenced by the key in the partition. The deleting must take place immediately,
     * since it will be returning after the process.
     * @param partition
     *          the partition to query for the key
     * @param key
     *          the key to retrieve the data stream from
     * @throws IOException
     *              if anything went wrong.
     */
    public void delete(String partition, Key key) throws IOException;
    
    /**
     * Creates a partition on the persistence backend.
     * @param partition
     *          the partition name to create.
     * @throws IOException
     *              if anything went wrong.
     */
    public void partitionCreate(String partition, PartitionOptions t) throws IOException;
    
    /**
     * Deletes a partition on the persistence backend.
     * @param partition
     *          the partition name to delete.
     * @throws IOException
     *              if anything went wrong.
     */
    public void partitionDelete(String partition) throws IOException;
    
    /**
     * List all keys in the given partition.
     * @param partition
     *          the partition to list keys
     * @return
     *          an iterator that returns all keys
     * @throws IOException
     */
    public Iterator<Key> listEntries(String partition) throws IOException;
    
    /**
     * Destroys and clears all partitions defined in 
     * this connection. Implementations should be 
     * careful to select their partition or to persist them into 
     * a chroot directory, so no access to the file system is possible.
     * @throws IOException
     *              if anything went wrong.
     */
    public void dropAll() throws IOException;
    
    /**
     * Closes the connection making this instance unusable.
     * @throws IOException
     *              if anything went wrong.
     */
    public void close() throws IOException;
    
    
}
