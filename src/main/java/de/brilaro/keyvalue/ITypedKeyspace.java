package de.brilaro.keyvalue;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Callable;
import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.pool.KeyedObjectPool;

/**
 * Typed, asynchronous view over a keyspace; every operation returns a future and runs within its
 * own transaction.
 */
public interface ITypedKeyspace<Key extends IKey, E> extends Destroyable {

    ListenableFuture<Void> put(Key key, E e);

    /**
     * Completes with true or false, reporting whether a value is stored under the key.
     */
    ListenableFuture<Boolean> exists(Key key);

    /**
     * Unlocks a new transaction to work on this keyspace.
     *
     * @param callable
     * @param <R>
     * @return
     */
    <R> ListenableFuture<R> submit(Callable<R, ITypedTransaction<Key, E>> callable);

    /**
     * Returns the raw physical container of the storage. Important if and only if you know what you are doing because of
     * strange relation with {@link #submit(de.brilaro.core.lang.Callable)} and {@link #destroy()}
     *
     * @return
     */
    IKeyspace getKeyspace();

    ListenableFuture<E> get(Key key);

    /**
     * Completes with defaultValue when no value is stored under the key.
     */
    ListenableFuture<E> get(Key key, E defaultValue);

    /**
     * Asynchronous counterpart of the transaction-level size lookup.
     */
    ListenableFuture<Long> size(Key key);

    ListenableFuture<E> get(Key key, E defaultValue, KeyedObjectPool<Key, E> pools);

    ListenableFuture<Void> delete(Key k);

    @Override
    public void destroy() throws Exception;
}
