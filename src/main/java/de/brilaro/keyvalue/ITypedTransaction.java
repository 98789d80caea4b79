package de.brilaro.keyvalue;

import de.brilaro.core.pool.KeyedObjectPool;

import java.util.Iterator;

/**
 * Typed operations inside one transaction; after commit or rollback no further calls are allowed.
 */
public interface ITypedTransaction<Key extends IKey, E> {


    /**
     * Reads the given key and use the provided volatile pool for it.
     *
     * @param key
     * @param defaultValue
     * @param volatilePool
     * @return
     */
    E get(Key key, E defaultValue, KeyedObjectPool<Key, E> volatilePool);


    /**
     * If the given key belongs to any stored or deleted value
     * in this transaction.
     *
     * @param k
     * @return
     * @throws Exception
     */
    boolean exists(Key k) throws Exception;
    
    /**
     * Writes the given value in the context of this transaction.
     * 
     * @param key
     * @param value
     * @throws Throwable
     */
    void put(Key key, E value) throws Throwable;


    /**
     * Returns defaultValue when the key is absent and declares no checked exception.
     */
    E get(Key key, E defaultValue);

    /**
     * Without a default, an absent key or a read failure is reported by throwing.
     */
    E get(Key key) throws Throwable;

    void delete(Key k) throws Exception;

    /**
     * Changes become visible to other transactions only once this returns.
     */
    void commit() throws Exception;

    void rollback() throws Exception;

    /**
     * This call should be avoided if possible and forwards to the internal keyspace transaction
     */
    Iterator<IKey> list() throws Throwable;

}
