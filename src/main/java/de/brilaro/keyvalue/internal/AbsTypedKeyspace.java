/*
 * Wraps an untyped IKeyspace as a typed key/value store whose operations run on one of two
 * executor pools and report through ListenableFutures. Each single operation opens its own
 * keyspace transaction on a pool thread. Reads and existence or size checks are always rolled
 * back, while writes commit on success and roll back on failure. Subclasses supply the typed
 * conversion through createReadStage, createWriteStage and prepareDefaultValue, which the get and
 * put paths call. submit gives a caller's callback one TypedTransaction, so several operations
 * share a single keyspace transaction and commit together.
 */
package de.brilaro.keyvalue.internal;


import de.brilaro.core.concurrent.CalledHereCallback;
import de.brilaro.core.concurrent.ExceptionCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.ITypedKeyspace;
import de.brilaro.keyvalue.ITypedTransaction;
import de.brilaro.keyvalue.IWriteContext;

import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public abstract class AbsTypedKeyspace<Key extends IKey, E> implements ITypedKeyspace<Key, E> {
    /**
     * Both flags are read each time an operation builds its future, so changing them affects only
     * futures created afterwards.
     */
    protected boolean mAddExceptionCallbacks = true;
    protected boolean mAddOriginallyCalledHereStacks = true;
    private ListeningExecutorService mThreadsRead;
    private ListeningExecutorService mThreadsWrite;
    private IKeyspace mKeyspace;
    private boolean mDestroyed;

    /**
     * This constructor can be used to use a pre-configured threading setup.
     */
    public AbsTypedKeyspace(IKeyspace keyspace, ListeningExecutorService readPool, ListeningExecutorService writePool) {
        mKeyspace = keyspace;
        mThreadsRead = readPool;
        mThreadsWrite = writePool;
    }

    /**
     * Create the typed keystore with a new thread pool for writing and reading.
     */
    public AbsTypedKeyspace(String name, IKeyspace keyspace) {
        mKeyspace = keyspace;
        // Pool sizes come from the processor count. With 8 processors the read pool gets 5 threads
        // and the write pool 4; with 1 processor, 1/2 is 0, so the max call gives each pool 1
        // thread.
        int sizeIo = Math.max(1, (Runtime.getRuntime().availableProcessors() / 2) + 1);
        int sizeProc = Math.max(1, (Runtime.getRuntime().availableProcessors() / 2));
        mThreadsRead = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(sizeIo, new NamedThreadFactory(name + "_read", Thread.NORM_PRIORITY)));
        mThreadsWrite = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(sizeProc, new NamedThreadFactory(name + "_write", Thread.NORM_PRIORITY)));
    }

    /**
     * Create the typed keystore with a new thread pool for writing and reading. The keyspace name itself is used as the pool identifier.
     */
    public AbsTypedKeyspace(IKeyspace keySpace) {
        // The keyspace name becomes the thread name prefix, giving threads named name_read and
        // name_write.
        this(keySpace.getName(), keySpace);
    }

    /**
     * The pool argument may be null; get(Key) and the single-key transactional get pass null.
     */
    protected abstract ICustomTransactionStage<IReadContext, E> createReadStage(Key key, KeyedObjectPool<Key, E> pool);

    protected abstract ICustomTransactionStage<IWriteContext, Void> createWriteStage(Key key, E value);

    /**
     * The get variants that take a default call this both when the read returns null and when the
     * read throws.
     */
    protected abstract E prepareDefaultValue(Key key, E defaultValue, KeyedObjectPool<Key, E> pool) throws Throwable;

    protected ListeningExecutorService getReadPool() {
        return mThreadsRead;
    }

    protected ListeningExecutorService getWritePool() {
        return mThreadsWrite;
    }

    public IKeyspace getKeyspace() {
        return mKeyspace;
    }

    @Override
    public ListenableFuture<E> get(Key key, E defaultValue) {
        return get(key, defaultValue, null);
    }

    @Override
    public ListenableFuture<E> get(Key key) {
        // Unlike the other operations, this variant attaches no exception or called-here
        // callbacks, and it does not fall back to a default value.
        ListenableFuture<E> f = mThreadsRead.submit(new Callable<E>() {
            @Override
            public E call() throws Exception {
                ICustomTransactionStage<IReadContext, E> stage = createReadStage(key, null);
                IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try {
                    return tx.read(key, stage);
                } catch (Exception e) {
                    throw e;
                } catch (Throwable throwable) {
                    throw new RuntimeException(throwable);
                } finally {
                    // The transaction only reads, so it is rolled back in every case, after the
                    // return value has been computed.
                    tx.rollback();
                }
            }

        });

        return f;
    }

    @Override
    public ListenableFuture<E> get(Key key, E defaultValue, KeyedObjectPool<Key, E> pool) {
        ListenableFuture<E> f = mThreadsRead.submit(new Callable<E>() {
            @Override
            public E call() throws Exception {
                ICustomTransactionStage<IReadContext, E> stage = createReadStage(key, pool);
                IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try {
                    E result = tx.read(key, stage);
                    // A missing value, reported as null by the read stage, is replaced by the
                    // subclass-prepared default.
                    if (result == null) {
                        result = prepareDefaultValue(key, defaultValue, pool);
                    }
                    return result;

                } catch (Throwable throwable) {
                    try {
                        return prepareDefaultValue(key, defaultValue, pool);

                    } catch (Throwable throwable1) {
                        throwable.printStackTrace();
                        throwable1.printStackTrace();
                        throw new RuntimeException(throwable1);
                    }

                } finally {
                    // Rollback also runs after the default path, so the default is never written
                    // back through this transaction.
                    tx.rollback();
                }
            }

        });
        // Callbacks are added after submission, so the task may already have completed when they
        // are attached.
        if (mAddExceptionCallbacks)
            f.addCallback(new ExceptionCallback());

        if (mAddOriginallyCalledHereStacks)
            f.addCallback(new CalledHereCallback("", false,mAddExceptionCallbacks));

        return f;
    }

    @Override
    public ListenableFuture<Void> put(Key key, E value) {

        // Writes go to the separate write pool, so long writes do not occupy read threads.
        ListenableFuture<Void> f = mThreadsWrite.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ICustomTransactionStage<IWriteContext, Void> stage = createWriteStage(key, value);
                IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try {
                    tx.write(key, stage);
                    // Commit happens only after write returns. A failing commit is caught below
                    // and rolled back like a failing write.
                    tx.commit();

                } catch (Exception e) {
                    e.printStackTrace();
                    tx.rollback();
                    throw (e);

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    tx.rollback();
                    throw new RuntimeException(throwable);
                }
                // A Void callable must return null; the future then completes with null.
                return null;
            }

        });
        if (mAddExceptionCallbacks)
            f.addCallback(new ExceptionCallback());

        if (mAddOriginallyCalledHereStacks)
            f.addCallback(new CalledHereCallback("", false,mAddExceptionCallbacks));

        return f;
    }


    @Override
    public <R> ListenableFuture<R> submit(final de.brilaro.core.lang.Callable<R, ITypedTransaction<Key, E>> callback) {

        // Runs on the write pool because the callback may modify data through the transaction.
        ListenableFuture<R> f = mThreadsWrite.submit(new Callable<R>() {
            @Override
            public R call() throws Exception {
                // Constructing the wrapper starts the keyspace transaction. If that start throws,
                // there is nothing to roll back, and the exception reaches the future.
                TypedTransaction tx = new TypedTransaction();
                R result;
                try {
                    // The callback may run any mix of reads, writes and deletes on tx. They are
                    // committed together only if it returns normally; any throwable rolls all of
                    // them back.
                    result = callback.call(tx);
                    tx.commit();
                } catch (Exception ex) {
                    tx.rollback();
                    throw ex;
                } catch (Throwable throwable) {
                    tx.rollback();
                    throw new RuntimeException(throwable);
                }
                // The future completes with the value the callback returned.
                return result;
            }
        });

        if (mAddExceptionCallbacks)
            f.addCallback(new ExceptionCallback());

        if (mAddOriginallyCalledHereStacks)
            f.addCallback(new CalledHereCallback("", false,mAddExceptionCallbacks));
        return f;
    }

    @Override
    public ListenableFuture<Boolean> exists(Key key) {
        ListenableFuture<Boolean> f = mThreadsRead.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Only Exception can escape here, and it completes the future exceptionally. The
                // finally block still discards the read-only transaction.
                IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try {
                    return tx.exists(key);

                } finally {
                    tx.rollback();
                }
            }

        });
        if (mAddExceptionCallbacks)
            f.addCallback(new ExceptionCallback());

        if (mAddOriginallyCalledHereStacks)
            f.addCallback(new CalledHereCallback("", false,mAddExceptionCallbacks));

        return f;
    }

    @Override
    public ListenableFuture<Long> size(Key key) {
        ListenableFuture<Long> f = mThreadsRead.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Same read-only pattern as exists. The size comes from the keyspace transaction
                // for this key.
                IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try {
                    return tx.size(key);

                } finally {
                    tx.rollback();
                }
            }

        });
        if (mAddExceptionCallbacks)
            f.addCallback(new ExceptionCallback());

        if (mAddOriginallyCalledHereStacks)
            f.addCallback(new CalledHereCallback("", false,mAddExceptionCallbacks));

        return f;
    }

    @Override
    public ListenableFuture<Void> delete(Key key) {
        ListenableFuture<Void> f = mThreadsWrite.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A failure in either delete or commit is printed, rolled back and rethrown into
                // the future.
                IKeyspaceTransaction tx = mKeyspace.transactionStart();
                try {
                    tx.delete(key);
                    tx.commit();
                    return null;

                } catch (Exception ex) {
                    ex.printStackTrace();
                    tx.rollback();
                    throw ex;
                }
            }

        });
        if (mAddExceptionCallbacks)
            f.addCallback(new ExceptionCallback());

        if (mAddOriginallyCalledHereStacks)
            f.addCallback(new CalledHereCallback("", false,mAddExceptionCallbacks));

        return f;
    }

    @Override
    public synchronized void destroy() throws Exception {
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        // the underlying keyspace is not destroyed here
        mThreadsRead.shutdownNow();
        mThreadsWrite.shutdownNow();

        // The pools are awaited one after the other, each for up to one day, so destroy blocks
        // until both pools have stopped.
        mThreadsRead.awaitTermination(1, TimeUnit.DAYS);
        mThreadsWrite.awaitTermination(1, TimeUnit.DAYS);
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void finalize() throws Throwable {
        // Finalization reuses destroy, and the destroyed flag makes this harmless after an
        // explicit destroy.
        destroy();
        super.finalize();
    }

    /**
     * Holds exactly one keyspace transaction, opened at construction and used by every method. The
     * caller must end it with commit or rollback; submit does this for the callback's instance.
     * Reads and writes use the outer class's stage factories.
     */
    public class TypedTransaction implements ITypedTransaction<Key, E> {

        private IKeyspaceTransaction mTx;

        public TypedTransaction() throws Exception {
            mTx = mKeyspace.transactionStart();
        }

        @Override
        public void delete(Key key) throws Exception {
            mTx.delete(key);
        }

        @Override
        public void put(Key key, E value) throws Throwable {
            // The write only stages the change in the open transaction; nothing is persisted until
            // commit.
            ICustomTransactionStage<IWriteContext, Void> stage = createWriteStage(key, value);
            mTx.write(key, stage);
        }

        @Override
        public E get(Key key) throws Throwable {
            // Passes a null pool, and any read failure propagates to the caller, unlike the
            // three-argument get below.
            ICustomTransactionStage<IReadContext, E> stage = createReadStage(key, null);
            return mTx.read(key, stage);
        }

        @Override
        public E get(Key key, E defaultValue) {

            return get(key, defaultValue, null);
        }

        @Override
        public E get(final Key key, final E defaultValue, final KeyedObjectPool<Key, E> pool) {
            final ICustomTransactionStage<IReadContext, E> stage = createReadStage(key, pool);
            try {
                // Same null-or-failure fallback to prepareDefaultValue as the outer asynchronous
                // get, but run on the caller's thread inside the shared transaction.
                E result = mTx.read(key, stage);
                if (result == null) {
                    result = prepareDefaultValue(key, defaultValue, pool);
                }
                return result;
            } catch (Throwable throwable) {
                try {
                    // The original read failure is reported only if preparing the default also
                    // fails. In that case both stack traces are printed and the second failure is
                    // wrapped.
                    return prepareDefaultValue(key, defaultValue, pool);
                } catch (Throwable throwable1) {
                    throwable.printStackTrace();
                    throwable1.printStackTrace();
                    throw new RuntimeException(throwable1);
                }
            }
        }

        @Override
        public boolean exists(Key key) throws Exception {
            return mTx.exists(key);
        }

        @Override
        public void commit() throws Exception {
            mTx.commit();
        }

        @Override
        public void rollback() throws Exception {
            mTx.rollback();
        }

        /**
         * Return an iterator over all keys within this keyspace transaction.
         */
        @Override
        public Iterator<IKey> list() throws Throwable {
            return mTx.list();
        }

    }
}
