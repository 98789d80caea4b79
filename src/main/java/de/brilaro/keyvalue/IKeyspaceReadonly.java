package de.brilaro.keyvalue;

import java.util.List;

/**
 * This interface is only working against a snapshot and does not guarantees a real-time.
 * It is possible that  the latest changes in the database may not be visible at all times.
 * However, each snapshot is consistent.
 */
public interface IKeyspaceReadonly {


    /**
     * Re-Opens the whole database in a read-only variant with an up-to-date snapshot.
     * This costly operation can be improved by the caller by holding onto the old snapshot
     * and only transmit the diff of both to receiver. However, internal
     * implementation details (like swap) can be delayed until somebody want to to read from it.
     *
     * @param updated
     */
    void update(final IKeyspace updated) throws Exception;


    /**
     * This operation is more optimized as then a sequentially read from disc
     * and even more if the set has an affinity to a BLOB and the setup of this operation
     * is correctly aligned.
     * Retrieves the given keys from the data storage if they are existing.
     * The callback needs to keep
     * and open sequential non-consumed consumer instance and call justWrite on it
     * if the given key is existing.
     * If the call back returns <code>false</code> the key is not searched anymore but is still
     * contained in the assembled result set.
     * <p/>
     * The actual implementation of this method is a piggyback ride
     * to {@link BinarySearch}.
     * <p/>
     * For constant sized keys, this method is trivially possible
     *
     * @param keys      The keys which this transaction should try to read.
     * @param callbacks
     */
    void update(List<byte[]> keys, BinarySearch.DataCallback callbacks) throws Exception;


}
