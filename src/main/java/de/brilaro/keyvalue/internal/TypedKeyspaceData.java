/*
 * Stores raw byte arrays under IKey keys and adds typed helpers for int, long, String, boolean and
 * string-list values. Byte reads drain the entry's input stream into either a pooled array for the
 * key or a growing buffer, and byte writes push the whole array to the entry's output stream. Each
 * typed helper wraps a Store*Read or Store*Write stage, submits it as a one-stage transaction on
 * the inherited read or write pool and returns the future; the blocking forms wait on that future
 * through getAndWait. The inherited flags mAddExceptionCallbacks and
 * mAddOriginallyCalledHereStacks decide which callbacks each typed future gets.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.CalledHereCallback;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.stages.StoreBooleanRead;
import de.brilaro.keyvalue.stages.StoreBooleanWrite;
import de.brilaro.keyvalue.stages.StoreIntRead;
import de.brilaro.keyvalue.stages.StoreIntWrite;
import de.brilaro.keyvalue.stages.StoreLongRead;
import de.brilaro.keyvalue.stages.StoreLongWrite;
import de.brilaro.keyvalue.stages.StoreStringListRead;
import de.brilaro.keyvalue.stages.StoreStringListWrite;
import de.brilaro.keyvalue.stages.StoreStringRead;
import de.brilaro.keyvalue.stages.StoreStringWrite;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class TypedKeyspaceData extends AbsTypedKeyspace<IKey, byte[]> {

    public TypedKeyspaceData(IKeyspace keyspace) {
        super(keyspace);
    }

    public TypedKeyspaceData(String name, IKeyspace keyspace) {
        super(name, keyspace);
    }

    public TypedKeyspaceData(IKeyspace keyspace, ListeningExecutorService readService, ListeningExecutorService writeService) {
        super(keyspace, readService, writeService);
    }

    @Override
    protected ICustomTransactionStage<IReadContext, byte[]> createReadStage(final IKey key, final KeyedObjectPool<IKey, byte[]> objectPool) {
        return new ICustomTransactionStage<IReadContext, byte[]>() {
            @Override
            public byte[] process(IReadContext context) throws Exception {
                // With a pool the entry is read into a borrowed array of the pool's size. Reads
                // repeat until that array is full or the stream ends, and any unfilled tail is
                // zeroed.
                if (objectPool != null) {
                    InputStream is = context.getAsInputStream();

                    try {
                        final byte[] bytes = objectPool.borrowObject(key);
                        int off = 0;
                        int cnt;
                        // Example: with a pooled array of 8 and reads that yield 5 bytes in total,
                        // off ends at 5, the next read returns -1 and bytes 5 to 7 are zeroed. An
                        // entry longer than the array stops the loop at off == bytes.length,
                        // leaving the rest of the stream unread.
                        while (off < bytes.length && (cnt = is.read(bytes, off, bytes.length - off)) > 0) {
                            off += cnt;
                        }
                        Arrays.fill(bytes, off, bytes.length, (byte) 0);
                        return bytes;
                    } finally {
                        // Runs whether borrowing or reading throws, so the stream is closed on
                        // every path once it has been obtained.
                        is.close();
                    }
                } else {
                    // Without a pool the result has exactly the entry's length: 1024-byte chunks
                    // are appended to a ByteArrayOutputStream until read returns 0 or -1, so a
                    // 2500-byte entry read in full chunks arrives as 1024, 1024 and 452 bytes.
                    InputStream is = context.getAsInputStream();

                    try {
                        final ByteArrayOutputStream os = new ByteArrayOutputStream();
                        try {
                            final byte[] buff = new byte[1024];
                            int cnt;
                            while ((cnt = is.read(buff)) > 0) {
                                os.write(buff, 0, cnt);
                            }

                            return os.toByteArray();
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }

                }
            }
        };
    }

    @Override
    protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(final IKey key, final byte[] value) {
        return new ICustomTransactionStage<IWriteContext, Void>() {
            @Override
            public Void process(IWriteContext context) throws Exception {
                // The whole array is written in one call, and the finally block closes the stream
                // even when the write throws.
                OutputStream os = context.getAsOutputStream();
                try {
                    os.write(value);
                } finally {
                    os.close();
                }
                return null;
            }
        };
    }

    @Override
    protected byte[] prepareDefaultValue(IKey key, byte[] value, KeyedObjectPool<IKey, byte[]> objectPool) throws Throwable {
        if (value == null) {
            return null;
        } else {
            if (objectPool == null) {
                // Without a pool the caller gets its own copy, so later changes to the array
                // passed in do not reach the returned one.
                return value.clone();
            } else {
                final byte[] bytes = objectPool.borrowObject(key);
                // Copies as many bytes as both arrays hold and zeroes the rest of the pooled
                // array; a value longer than the pooled array is truncated to its size.
                final int len = Math.min(value.length, bytes.length);
                System.arraycopy(value, 0, bytes, 0, len);
                // Example: a 3-byte value and a 5-byte pooled array copy 3 bytes and zero indexes
                // 3 and 4; a 7-byte value copies only its first 5.
                Arrays.fill(bytes, len, bytes.length, (byte) 0);
                return bytes;
            }
        }
    }

    /**
     * Runs the write on the write pool inside its own transaction: write, then commit. On failure
     * the stack is printed and the transaction rolled back; checked and runtime exceptions are
     * rethrown unchanged, while other Throwables such as Errors are wrapped in a RuntimeException.
     * A failure in transactionStart happens before the try, so it fails the future with no
     * rollback. On success the future's value is null.
     */
    private <E> ListenableFuture<Void> asyncPutX(final IKey key,
                                                 final ICustomTransactionStage<IWriteContext, Void> wrappedBitmap) {
        final ListenableFuture<Void> asyncPutX = getWritePool().submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                final IKeyspaceTransaction transaction = getKeyspace().transactionStart();
                try {
                    transaction.write(key, wrappedBitmap);
                    transaction.commit();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    transaction.rollback();
                    throw e1;
                } catch (Throwable e1) {
                    e1.printStackTrace();
                    transaction.rollback();
                    throw new RuntimeException(e1);
                }
                return null;
            }
        });

        // Both callbacks are attached to the same future when both flags are set.
        if (mAddExceptionCallbacks) {
            asyncPutX.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            asyncPutX.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }

        return asyncPutX;
    }

    /**
     * Reads on the read pool and turns a null result into defaultValue. Any Throwable from the
     * read is also turned into defaultValue, so a null read and a failing read look the same to
     * callers; only a failing transactionStart or rollback fails the future.
     */
    private <E> ListenableFuture<E> asyncGet(final IKey key, final E defaultValue,
                                             final ICustomTransactionStage<IReadContext, E> wrappedBitmap) {
        final ListenableFuture<E> asyncGet = getReadPool().submit(new Callable<E>() {
            @Override
            public E call() throws Exception {
                final IKeyspaceTransaction transaction = getKeyspace().transactionStart();
                try {
                    final E retObj = transaction.read(key, wrappedBitmap);
                    if (retObj == null) {
                        return defaultValue;
                    }

                    return retObj;
                } catch (Throwable e) {
                    try {
                        return defaultValue;
                    } catch (Throwable e1) {
                        e.printStackTrace();
                        e1.printStackTrace();
                        throw new RuntimeException(e1);
                    }
                } finally {
                    // The transaction is rolled back on every path, successful reads included,
                    // since a read never commits; this runs after the return value has been
                    // chosen.
                    transaction.rollback();
                }
            }
        });

        if (mAddExceptionCallbacks) {
            asyncGet.addCallback(new ExceptionCallback());
        }
        if (mAddOriginallyCalledHereStacks) {
            asyncGet.addCallback(new CalledHereCallback("", false, mAddExceptionCallbacks));
        }


        return asyncGet;
    }

    /**
     * Blocks the calling thread until the future completes; an ExecutionException, an interruption
     * or any other exception from get is rethrown wrapped in a RuntimeException, so none of the
     * blocking methods declare checked exceptions.
     */
    private <E> E getAndWait(ListenableFuture<E> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocking counterparts of the inherited exists, size, get and put futures.
     */
    public boolean entryExists(IKey key) {
        return this.getAndWait(exists(key));
    }

    public long getEntrySize(IKey key) {
        return this.getAndWait(size(key));
    }

    public byte[] getBytes(IKey key) {
        return this.getAndWait(get(key));
    }

    /**
     * The put future's result is discarded; waiting only makes the call return after the write has
     * finished or failed.
     */
    public void putBytes(IKey k, byte[] data) {
        this.getAndWait(put(k, data));
    }

    /* convenience methods for I, L, B, S */

    public ListenableFuture<Void> asyncPutInt(IKey k, int i) {
        return asyncPutX(k, new StoreIntWrite(i));
    }

    /**
     * Returns only after the write transaction has committed, and any failure reaches the caller
     * as a RuntimeException.
     */
    public void putInt(final IKey key, int i) {
        this.getAndWait(this.asyncPutInt(key, i));
    }

    public ListenableFuture<Integer> asyncGetInt(IKey k, Integer defaultValue) {
        ICustomTransactionStage<IReadContext, Integer> wrappedBitmap = new StoreIntRead();
        return asyncGet(k, defaultValue, wrappedBitmap);
    }

    /**
     * Returns defaultValue, which may be null, when the entry reads as null or its read throws;
     * for example, getInt(k, 0) on a key whose read fails yields 0.
     */
    public Integer getInt(IKey k, Integer defaultValue) {
        return this.getAndWait(this.asyncGetInt(k, defaultValue));
    }

    public ListenableFuture<Void> asyncPutLong(IKey k, long i) {
        return asyncPutX(k, new StoreLongWrite(i));
    }

    public void putLong(final IKey key, long i) {
        this.getAndWait(this.asyncPutLong(key, i));
    }

    public ListenableFuture<Long> asyncGetLong(IKey k, Long defaultValue) {
        ICustomTransactionStage<IReadContext, Long> wrappedBitmap = new StoreLongRead();
        return asyncGet(k, defaultValue, wrappedBitmap);
    }

    public Long getLong(IKey k, Long defaultValue) {
        return this.getAndWait(this.asyncGetLong(k, defaultValue));
    }

    public ListenableFuture<Void> asyncPutString(IKey k, String i) {
        return asyncPutX(k, new StoreStringWrite(i));
    }

    public void putString(final IKey key, String i) {
        this.getAndWait(this.asyncPutString(key, i));
    }

    public ListenableFuture<String> asyncGetString(IKey k, String defaultValue) {
        ICustomTransactionStage<IReadContext, String> wrappedBitmap = new StoreStringRead();
        return asyncGet(k, defaultValue, wrappedBitmap);
    }

    public String getString(IKey k, String defaultValue) {
        return this.getAndWait(this.asyncGetString(k, defaultValue));
    }

    public ListenableFuture<Void> asyncPutBoolean(IKey k, boolean i) {
        return asyncPutX(k, new StoreBooleanWrite(i));
    }

    public void putBoolean(final IKey key, boolean i) {
        this.getAndWait(this.asyncPutBoolean(key, i));
    }

    public ListenableFuture<Boolean> asyncGetBoolean(IKey k, Boolean defaultValue) {
        ICustomTransactionStage<IReadContext, Boolean> wrappedBitmap = new StoreBooleanRead();
        return asyncGet(k, defaultValue, wrappedBitmap);
    }

    public Boolean getBoolean(IKey k, Boolean defaultValue) {
        return this.getAndWait(this.asyncGetBoolean(k, defaultValue));
    }

    public ListenableFuture<Void> asyncPutStrings(IKey k, List<String> strings) {
        return asyncPutX(k, new StoreStringListWrite(strings));
    }

    public void putStrings(final IKey key, List<String> i) {
        this.getAndWait(this.asyncPutStrings(key, i));
    }

    public ListenableFuture<List<String>> asyncGetStrings(IKey k, List<String> defaultValue) {
        ICustomTransactionStage<IReadContext, List<String>> wrappedBitmap = new StoreStringListRead();
        return asyncGet(k, defaultValue, wrappedBitmap);
    }

    /**
     * As with the other getters, a failed or null read yields the defaultValue reference itself,
     * not a copy.
     */
    public List<String> getStrings(IKey k, List<String> defaultValue) {
        return this.getAndWait(this.asyncGetStrings(k, defaultValue));
    }
}
