package de.brilaro.lib.io.nfs.impl.fs;

import de.brilaro.lib.io.nfs.IOTransferable;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PartitionOptions;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.io.nfs.Quota;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/**
 * Storage backend holding the persisted data of a partition.
 * 
 */
public interface BackendStorageEngine {

	/**
	 * is the persistence layers place where persisted data is stored
	 * 
	 * @param base
	 *            the local file, e.g. a folder
	 * @param parent
	 *            the parent connection, providing access to other connections
	 *            and properties
	 * @param connectionOptions
	 *            the options of the partition
	 * @throws IOException
	 *             in case of an error
	 */
	void init(File base, PersistenceConnection parent,
			PartitionOptions connectionOptions) throws IOException;

	/**
	 * Process the given data by invoking the given transaction.
	 * 
	 * @param pk
	 *            specifying the data primary key
	 * @param quota
	 *            possible null quota for this data
	 * @param transferable
	 *            the io transaction
	 * @param isReadTransaction
	 *            true for reading, false for writing
	 * @throws IOException
	 */
	<E> void process(Key pk, Quota quota, IOTransferable<E> transferable,
			boolean isReadTransaction) throws IOException;

	/**
	 * force the backend to write any intermediate state to the persistence
	 * backend (Hard-disk)
	 * 
	 * @throws IOException
	 *             in case of errros
	 */
	void flush() throws IOException;

	/**
	 * deletes the object record in the storage backend
	 * 
	 * @param pk
	 *            the key
	 * @throws IOException
	 *             in case of errors
	 */
	void delete(Key pk) throws IOException;

	/**
	 * resets the data storage engine
	 * 
	 * @throws IOException
	 *             in case of errors
	 */
	void clear() throws IOException;

	/**
	 * returns an iterator over all object keys
	 * 
	 * @return never null
	 * @throws IOException
	 *             in case of errors
	 */
	Iterator<Key> listEntries() throws IOException;

	/**
	 * closes all resources that are needed by this connection
	 * 
	 * @throws IOException
	 *             in case of errors
	 */
	void close() throws IOException;

	/**
	 * Queries the number of space in bytes for one object
	 * 
	 * @param pk
	 *            key
	 * @return bytes
	 * @throws IOException
	 */
	long getUsedBytes(Key pk) throws IOException;

	/**
	 * 
	 * Returns the specified object
	 * @param pk
	 * @param clazz only supported is InputStream.class and OutputStream.class.
	 * @return Stream that can be read from or written to.
	 * @throws IOException
	 */
	<E> E openDirect(Key pk, Class<E> clazz) throws IOException;

    /**
     * Returns true if the given key exists in this persistence backend.
     */
    boolean exists(Key pk) throws IOException;
}
