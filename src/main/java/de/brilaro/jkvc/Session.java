package de.brilaro.jkvc;

/**
 * A session keeps a permanent and writable connection to the database.
 * It is intended to logically store an object in a flattened way into different
 * columns bound to a single id and type.
 */
public interface Session {
	
	/**
	 * Returns the transaction. The user is required to manually close and rollback transaction on exception.
	 * A transaction will also implicitly start when creating a session.
	 */
	Transaction beginTransaction() throws KVCException;
	/**
	 * Also commits any dangling transactions
	 */
	void close() throws KVCException;
	
	/**
	 * Just a hint, may be ignored for some providers. This relieves the memory when closing the session is too far away
	 * or the size of the data grows too large anyway
	 */
	void flush() throws KVCException;
	
	/**
	 * Returns null when the key is absent. KVCMap relies on this for containsKey and get.
	 */
	Result get(String key) throws KVCException;


    long getSize() throws KVCException;

	/**
	 * May only copy changed keys (and entries) to the backend. The remaining entry information is preserved
	 * @param key
	 * @param entry
	 */
	void merge(String key, Entry entry) throws KVCException;




    /**
	 * Stores a row. If the key has already existed before, the entry is overwritten. The entry is split into
	 * multiple fields (0 to n).
	 * @param entry
	 */
	void put(String key, Entry entry) throws KVCException;
	
	/**
	 * removes the key including all fields
	 * @param key
	 */
	void remove(String key) throws KVCException;
	
	/**
	 * removes all entries including their fields
	 */
	void removeAll() throws KVCException;

}
