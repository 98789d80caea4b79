package de.brilaro.lib.io.ifs;

/**
 * Callbacks of one transaction; the volume and struct arguments may be read but, per each method's
 * contract, their fields must not be modified.
 */
public interface IOTransaction {

    /**
     * <p/>
     * will be called while a lock is.... here we need to deliver the primary key to prove, that
     * this object is really a child to the calling transaction
     * <p/>
     * This method is not allowed to modify the fields of the given volume.
     *
     * @param v the volume having potentially changed data, here primary-key-indexes etc.
     */
    public StructIO getPrimaryKey(Volume v);

    /**
     * <p/>
     * will be called after the write process for the blob data was done. field metadat is already
     * disk consistent here. Engine is synchronously disk consistent after this methods.
     * Nevertheless, other threads are not allowed to read data right after this method was called
     * and must have a lock for the complete structure.
     * <p/>
     * This method is not allowed to modify the fields of the given volume.
     *
     * @param v  the volume having potentially changed data, here primary-key-indexes etc.
     * @param sv the src volume containing the StructServices.
     */
    public void onTransactionSuccess(Volume v, StructIO sv);


    /**
     * <p/>
     * will be called after a failure while trying to get exclusive write access for the given
     * thread context. Normally this happens, when another thread has a lock for the same or super
     * primary keys. In this case there is a risk to consistency conflicts and or optimistic offline
     * locking is affected.
     * <p/>
     * This method is not allowed to modify the fields of the given volume.
     *
     * @param v  the volume having potentially changed data, here primary-key-indexes etc.
     * @param sv the src volume containing the StructServices.
     * @param transactionFailed the throwable describing the potential runtime reason.
     */
    public void onTransactionFailed(Volume v, StructIO sv, Throwable transactionFailed);
}
