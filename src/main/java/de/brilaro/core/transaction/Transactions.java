package de.brilaro.core.transaction;

import de.brilaro.core.transaction.memory.TransactionableMap;
import de.brilaro.core.transaction.memory.TransactionalMapWrapper;

import java.util.Map;

/**
 * Easy accessor to a bunch of transaction aware data structures which can be persisted, rolled back and so on
 */
public class Transactions {

    /**
     * Isolation levels ordered from weakest (0) to strongest (3);
     * IFileTransaction.getIsolationLevel returns one of these values.
     */
    public final static int ISOLATION_LEVEL_READ_UNCOMMITTED = 0;
    public final static int ISOLATION_LEVEL_READ_COMMITTED = 1;
    public final static int ISOLATION_LEVEL_REPEATABLE_READS = 2;
    public final static int ISOLATION_LEVEL_SERIALIZABLE = 3;

    /**
     * Just a short hand version to build a lightweight Transactional aware map instance.  Within a transaction, the data will be
     * kept in memory. In case of a rollback, the modification will be discarded.
     *
     * Note, that this version of the TransactionalMap will always have ISOLATION_LEVEL_READ_UNCOMMITTED or ISOLATION_LEVEL_READ_COMMITTED.
     *
     *
     * @param wrappee the underlying or wrapped map (or a simple hash map)
     * @param <K> the key type
     * @param <V> the value type
     * @return a transactionable map, use for convenience commit() and rollback() methods
     */
    public static <K, V> TransactionableMap<K, V> start(Map<K, V> wrappee) {
        // The raw type is used here, so the return relies on an unchecked conversion to
        // TransactionableMap<K, V>.
        TransactionalMapWrapper map = new TransactionalMapWrapper(wrappee);
        // The map is returned already inside a transaction, so callers only need commit or
        // rollback afterwards.
        map.startTransaction();
        return map;
    }

    /**
     * A convenience method to get different rollback behavior or implementations (see {@link TransactionableMap}). It just
     * calls {@link de.brilaro.core.transaction.memory.TransactionableMap#rollbackTransaction()}.
     */
    public static <K, V> void rollback(TransactionableMap<K, V> map) {
        // Delegates entirely to the map, so the rollback behaviour is whatever that implementation
        // provides.
        map.rollbackTransaction();
    }

    /**
     * A convenience method to get different commit behavior or implementations (see {@link TransactionableMap}). It just
     * calls {@link de.brilaro.core.transaction.memory.TransactionableMap#commitTransaction()}.
     */
    public static <K, V> void commit(TransactionableMap<K, V> map) {
        // Delegates entirely to the map, so the commit behaviour is whatever that implementation
        // provides.
        map.commitTransaction();
    }
}
