package de.brilaro.keyvalue;

/**
 * This observer pattern is alike the hooks of the eclipse framework together with the callback before API.
 */
public interface IKeyspaceObserver {


    /**
     * Called immediately after the given transaction ensured that the given key exists. Note that this
     * notification is called also before if the input was valid.
     *
     * @param keyspaceBackend
     * @param transaction
     * @param key
     * @throws QuotaException
     */
    void onTransactionExists(IKeyspaceBackend keyspaceBackend, IKeyspaceTransaction transaction, IKey key) throws QuotaException;

    /**
     * Called immediately before the given transaction reads data from its backend.
     *
     * @param keyspaceBackend
     * @param transaction
     * @param key
     * @param length          the number of bytes to be read
     * @throws QuotaException
     */
    void onTransactionRead(IKeyspaceBackend keyspaceBackend, IKeyspaceTransaction transaction, IKey key, long length) throws QuotaException;

    /**
     * Called immediately before the given transaction writes data from its backend.
     *
     * @param keyspaceBackend
     * @param transaction
     * @param key
     * @param old             the number of bytes which are currently stored on disk for this key
     * @param length          the number of bytes to be written
     * @throws QuotaException
     */
    void onTransactionWritten(IKeyspaceBackend keyspaceBackend, IKeyspaceTransaction transaction, IKey key, long old, long length) throws QuotaException;

    /**
     * Called immediately after the transaction (which is still part of this invocation) performed the deletion.
     *
     * @param keyspaceBackend
     * @param transaction
     * @param key
     * @param length
     * @throws QuotaException
     */
    void onTransactionDeleted(IKeyspaceBackend keyspaceBackend, IKeyspaceTransaction transaction, IKey key, long length) throws QuotaException;

    /**
     * Called immediately after the transaction has finished committing all changes atomically. Note that this transaction   cannot be modified anymore.
     *
     * @param keyspaceBackend
     * @param transaction
     */
    void onCommitted(IKeyspaceBackend keyspaceBackend, IKeyspaceTransaction transaction) throws Exception;

    /**
     * Called immediately after the transaction was cancelled.
     *
     * @param keyspaceBackend
     * @param transaction
     * @throws Exception
     */
    void onRolledback(IKeyspaceBackend keyspaceBackend, IKeyspaceTransaction transaction) throws Exception;


    /**
     * Called immediately after the given transaction has been started.
     *
     * @param keyspacePool
     * @param transaction
     */
    void onTransactionStarted(IKeyspaceBackend keyspacePool, IKeyspaceTransaction transaction);


    /**
     * Notifiers immediately  if the given KeyspaceBackend has failed from a fatal point of view. This probably means,
     * that the underlying implementation does not work anymore.
     * Perhaps the cause is an invalid configuration (e.g. only read-access) etc.
     *
     * @param keyspacePool
     */
    void onFatalCorruption(IKeyspaceBackend keyspacePool, Throwable cause);


}
