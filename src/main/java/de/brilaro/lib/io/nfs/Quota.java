package de.brilaro.lib.io.nfs;

import java.io.IOException;

/**
 * Policy attached to a partition. Its before* hooks run ahead of reads, writes and deletes, and
 * can veto them by throwing QuotaException.
 */
public interface Quota {
    /**
     * Partitions without special provisions of application quota management information can have an unlimited size.
     * Storing, reading or whatever data into such partitions have no constraints by themselves, but can still cause
     * {@link QuotaException}s, since the file system etc. may have internal protection. Best is to create or assign
     * such partitions (if possible by backend driver) on their own and out of scope (e.g. android external storage)
     * then.
     */
    public static final int QUOTA_UNLIMITED  = 0;
    /**
     * Partitions which gets an explicit quota limit cannot be used unlimited and will cause a
     * {@link QuotaException} if overload etc.
     */
    public static final int QUOTA_LIMITED    = 1;

    /**
     * The implementation is a partition which treats itself as ring buffer.
     */
    public static final int QUOTA_RINGBUFFER = 2;

    /**
     * Returns one of QUOTA_UNLIMITED, QUOTA_LIMITED or QUOTA_RINGBUFFER.
     */
    public int getQuotaType();

    /**
     * This is the first live circle method after the object has been created. All over the live time it will stay
     * connected to the partition for which it has been taken. When another partition takes it, it will automatically
     * call {@link #onDestroy()} and {@link #onCreate(PersistenceConnection, String)} on that quota.
     */
    public void onCreate(PersistenceConnection conn, String partition) throws QuotaException, IOException;

    /**
     * When a partition removes its quota, this method will be called. When this throws any exception or returns gently,
     * the removement takes place.
     */
    public void onDestroy() throws QuotaException, IOException;

    /**
     * When EVERY common data read operation occurs, this events comes before the connection can continue.
     * 
     * @param key
     *            the key to read, which identifies the blob or memory field
     * @param size
     *            the maximum number of bytes to be read, which can be only a partial amount, if the available buffer is
     *            not big enough
     */
    public void beforeRead(Key key, long size) throws QuotaException, IOException;

    /**
     * When EVERY common data write operation occurs, this events comes before the connection can continue.
     * 
     * @param key
     *            the key to write, which identifies the blob or memory field
     * @param size
     *            the maximum number of bytes to be written
     */
    public void beforeWrite(Key key, long size) throws QuotaException, IOException;

    /**
     * A data deletion occurred. The size is guaranteed to be complete amount if the implementing persistence connection
     * cannot provide that information the quota can decide if the deletion can continue or not by throwing an
     * exception.
     */
    public void beforeDelete(Key key, long size) throws QuotaException, IOException;

    /**
     * Extends IOException, so it passes through every method declared to throw IOException, and
     * catch blocks for IOException also catch it.
     */
    public static class QuotaException extends IOException {

        public QuotaException() {
            super();
        }

        public QuotaException(String message, Throwable cause) {
            super(message, cause);
        }

        public QuotaException(String detailMessage) {
            super(detailMessage);
        }

        public QuotaException(Throwable cause) {
            super(cause);
        }

    }
}
