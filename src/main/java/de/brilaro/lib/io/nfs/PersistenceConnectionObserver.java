package de.brilaro.lib.io.nfs;

/**
 * The user application can observe if a connection reached its full "ram" or is low.
 *
 */
public interface PersistenceConnectionObserver {

    /**
     * if a connection observes, that an insert of e.g. a new partition or a blob would run beyond
     * a ram maximum, the application can do something such as gracefull shutdown.
     * @param connection
     *            the connection who indicates the full ram state, to determine the origin
     */
    public void onMemoryFull(PersistenceConnection connection);
    
    /**
     * When a connection observes that its ram usage was previously considered to be full, the
     * application can now proceed.
     * @param connection
     *                  the connection who indicates the low ram state, to determine the origin.
     */
    public void onMemoryLow(PersistenceConnection connection);
}
