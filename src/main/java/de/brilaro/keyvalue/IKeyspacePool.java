package de.brilaro.keyvalue;

import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.lang.Destroyable;

/**
 * A pool of keyspace which represents a virtual database and also handles transactional stuff.
 * It is also the integration point for all kind of file operation and represents
 * the abstraction of byte sources.
 * For each {@link IKeyspace} there must exist a directory somewhere on the operating system file systems.
 * Every directory must contain at least a file called ".keyspace" which stores basic
 * information to identify the associated database handler. The .keyspace file
 * must be placed within the root directory of the database.
 */
public interface IKeyspacePool extends Destroyable {


    /**
     * Returns the {@link IKeyspace} with the given name, or <code>null</code> if no such keyspace exists.
     *
     * @param keyspaceName
     * @return
     */
    IKeyspace getKeyspace(String keyspaceName);

    /**
     * Dispatches all backends to call {@link IKeyspaceBackend#persistenceFlush()}.
     *
     * @return
     */
    ListenableFuture<Void> flush();


    /**
     * Asynchronous; the result arrives through the future instead of being returned directly,
     * unlike getKeyspace.
     */
    ListenableFuture<IKeyspace> keyspace(
            final String keyspaceName);

    /**
     * Completes with true or false; errors surface through the future, not as a thrown exception.
     */
    ListenableFuture<Boolean> keyspaceExists(String keyspaceName);

    /**
     * Asynchronous removal of the named keyspace; completion is reported only through the returned
     * future.
     */
    ListenableFuture<Void> keyspaceRemove(String keyspaceName);

    /**
     * Asynchronous teardown of the named keyspace, kept as a separate operation from
     * keyspaceRemove.
     */
    ListenableFuture<Void> keyspaceTearDown(String keyspaceName);


    /**
     * Gracefully shuts down this Pool and everything contained in this pool.
     */
    ListenableFuture<Void> close();


    /**
     * The {@link KeyspacePoolManager} to managed the physical files used by this instance.
     *
     * @return
     */
    KeyspacePoolManager getManager();

    /**
     * Every keyspace pool supports a publish-subscribe mechanism to attach on its lifecycle of changes.
     * Note that an unregister should be called explicitly to prevent memory leaks.
     *
     * @param o
     */
    void registerObserver(IStoreObserver o);

    /**
     * Undo-operation of {@link #registerObserver(IStoreObserver)}
     *
     * @param o
     */
    void unregisterObserver(IStoreObserver o);

}
