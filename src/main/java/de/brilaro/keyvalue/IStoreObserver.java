package de.brilaro.keyvalue;

/**
 * Receives lifecycle events of a pool: its destruction and keyspaces being loaded or unloaded.
 */
public interface IStoreObserver {

    /**
     * Called immediately after the keyspace {@link IKeyspacePool} has been terminated
     * IKeyspaceAvailable and IKeyspaceUnavailable events should cascade on its observer.
     *
     * @param pool
     * @throws Exception
     */
    void onDestroy(IKeyspacePool pool) throws Exception;

    /**
     * Called immediately after the given {@link IKeyspacePool} has loaded the given keyspace and is usable now.
     *
     * @param pool
     * @param keyspaceName
     */
    void onKeyspaceAvailable(IKeyspacePool pool, String keyspaceName);

    /**
     * Called immediately after the given {@link IKeyspacePool} has unloaded the given keyspace and is cannot be used anymore.
     *
     * @param pool
     * @param keyspaceName
     */
    void onKeyspaceUnavailable(IKeyspacePool pool, String keyspaceName);
}
