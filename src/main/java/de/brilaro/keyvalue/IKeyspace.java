package de.brilaro.keyvalue;

/**
 * Represents a database or collection for storing key-value stuff. An IKeyspace is using objects and its implementation to read or write data. This is
 * most likely a random access based storage. However, the implementation actually decides how the related data is stored. It is a good idea to
 * globally share the session instances, because they use caching etc.
 *
 * @see {@link IKeyspaceBackend}
 * @see {@link IKeyspaceTransaction}
 *
 * Implementors must exactly guarantees to not fail for operations.
 * This is a wider contract than normal IO operations.
 * Its in the implementation power to delay all IO operations
 * (and keep them available in memory) and ensure a correct
 * understood behavior.
 *
 * The normal realtime behaviour is similiar to an append-only random access system where we virtually store everything in memory or the journal and eventually get some modification to the physical medium.
 *
 * Its the responsibility of this implementation to crate some kind of marshalled stream which always contains enough information to be recoverable.
 * Its can be undefined (depends on the implementation) what really happens in such a scenario while a crash happens
 */
public interface IKeyspace {


    /**
     * transactionStart a transaction to manage several concurrent IO operations for this storage with atomicity requirements.
     * Contrary to a GIT-like commit behavior concept, this transaction is not isolated from others and will only write all stuff atomically on commit.
     * This means that the caller is responsible of coordinating concurrent IO working on the same keys
     * and for example using this transaction feature to write blind updates. A bad example is to
     * open two transactions concurrently and e.g. read object A out and store A + n in transaction 1 and A + 2*n transaction 2. Both call
     * commit and only A + 2*n is effectively visible in the final state. However this approach
     * is used to write multiple keys
     * atomically into the store in one commit.
     *
     * Typically implementors must ensure that rolling back a transaction always
     * is possible and cleaning of all local used resources must work (f.e. close streams etc).
     * To minimize faults we optimize for multiple reads in different threads and only one write
     * at the same time.
     *
     * Committing means, the from then a new transactions reads the current state.
     *
     * The implementation is optimized for uncontended use cases.
     *
     * Because any transaction can write their own BLOBs or even keys in the system, they may be visible in the end or not. In short: while a transaction
     * will never be visible completely on commit and always barely decided,
     * observe that e.g. a blob can be written immediately by an ongoing transaction,
     * which maybe rolled back.
     *
     * @return
     */
    IKeyspaceTransaction transactionStart() throws Exception;


    /**
     * Every keyspace must have a human readable name which is unique at least for the context of a {@link IKeyspacePool}
     *
     * @return
     */
    String getName();


    /**
     * Retrieves the related pool and the corresponding source of this Keyspace.
     * This is normally the same which created the backend contained by this instance.
     *
     * @return
     */
    IKeyspacePool getPool();

    /**
     * Flushes all currently open resources (like file stream) and terminates them temporarily or finally.
     * However the keyspace must not be destroyed here but should remains valid and usable as is, so that
     * in further subsequent calls the implementation may re-open everything etc again.
     * This method must not fail (just print it to System.err).
     *
     * @throws Exception
     */
    void persistenceFlush() throws Exception;


    /**
     * Every keyspace supports a publish-subscribe mechanism to
     * attach on its lifecycle of changes. note that an unregister should be called explicitly to prevent memory leaks
     *
     * @param o
     */
    void registerObserver(IKeyspaceObserver o);

    /**
     * Undo-operation of {@link #registerObserver(IKeyspaceObserver)}
     *
     * @param o
     */
    void unregisterObserver(IKeyspaceObserver o);

}
