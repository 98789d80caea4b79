package de.brilaro.keyvalue;

import java.util.Iterator;

/**
 * Represents a currently valid transaction to work on other methods. Implementors
 * should use the Isolation.SERIALIZABLE strategy. This is a simple isolation strategy
 * which introduces contention and is probably not reliable in these days (due to lock
 * up or not obvious live locks). However for an embedded core, it leads in many cases
 * to the most predictable and best performing behavior.
 * After {@link #commit()} or {@link #rollback()} of course no further call to methods
 * are allowed except from trivially lifecycle observers.
 * Note that this transaction internally uses memory for data. A strong recommendation is to
 * fix the amount of changes with respect to all outstanding {@link IKeyspaceTransaction}
 * and ensure that your databases doesn't reach this limit.
 * Otherwise an exception is thrown and both databases are in an indeterministic state.
 */
public interface IKeyspaceTransaction extends Iterable<IKey> {

    /**
     * Returns true if there exists a key inside the virtual transaction. Note that this is a trivial and called internal
     * implementation method that may not a trivial O(1) stuff. The binary search method can perform a lot better.
     *
     * @param key
     * @return true if the entry associated with the key does exists.
     */
    boolean exists(IKey key) throws Exception;

    /**
     * Returns the length of the internal data,
     *
     * @param key
     * @return the result value or -1 if no such key does exists.
     */
    long size(IKey key) throws Exception;

    /**
     * Creates a read-stage, which provides an {@link java.io.InputStream} or a {@link java.io.File} reference to access the data.
     * While there is no direct contract to the exclusively of the system, it is still a good idea
     * to close the writing stage before the implementation should access the data.
     * Note that this method returns the internal data without copying. This method executes the given callback.
     * If not, an exception is thrown.
     *
     * @param key
     * @param readCallback
     * @throws Exception
     */
    <Type> Type read(IKey key, ICustomTransactionStage<IReadContext, Type> readCallback) throws Exception;


    /**
     * Creates a write-stage, which provides an {@link java.io.OutputStream} a byte stream or a {@link java.io.File} to write data.
     * The erasure to false ensures that a key can be removed from the system by writing a {@code null} value to it.
     *
     * @param key
     * @param writeCallback
     * @throws Exception
     */
    void write(IKey key, ICustomTransactionStage<IWriteContext, Void> writeCallback) throws Exception;

    /**
     * Commits this transaction and writes everything to the disk.
     *
     * @throws Exception
     */
    void commit() throws Exception;

    /**
     * Rollbacks all changes made in this transaction and behaves
     * like nothing was called apart from internal side effects of the
     * called implementation (like memory indexes etc)
     *
     * @throws Exception
     */
    void rollback() throws Exception;


    /**
     * Deletes the given key form this transaction
     *
     * @param k
     */
    void delete(IKey k) throws Exception;


    /**
     * Lists all currently active keys of this transaction (which are exists and not deleted)
     *
     * @throws Exception
     */
    Iterator<IKey> list() throws Throwable;


    /**
     * clears the whole system
     */
    void clear() throws Exception;


}
