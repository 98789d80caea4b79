package de.brilaro.core.transaction.memory;

import java.util.Map;

/**
 * A Map that buffers changes between start and commit or rollback of a transaction.
 */
public interface TransactionableMap <K, V> extends Map<K, V> {

    /**
     * Starts a transaction.
     */
    public void startTransaction();

    /**
     * Commits the transaction - writes the data to the wrapped map.
     */
    public void commitTransaction();

    /**
     * Rollbacks the transaction - sets the temporary data back into it's pre-state.
     */
    public void rollbackTransaction();

}
