/*
 * Runs a data source query on a dedicated worker thread and exposes its results as a growing,
 * pageable list that observers are told about. Callers enqueue Operation requests (update, next
 * page, provide index, destroy) through exec, and TransactionThread takes them from a blocking
 * queue one at a time. The worker reads pages from a data source Iterator, which may come from a
 * DataSourceCache, or runs a DataSourceQueryEmulator, and fills its result list. It then posts
 * DataSetChangedEvents to observers on the caller-supplied executor and copies the list into
 * mLatestValues for getEntries. With quick returns on, a cached iterator is served at once while a
 * background task revalidates it and enqueues a QuickRefresh.
 */
package std.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

import std.Destroyable;
import std.Function;
import std.Lang;
import std.Panic;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Progress;
import std.concurrent.Task;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.abstractions.ds.DSRemote;
import std.datasource.cts.QueryMaster;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterPathChildrenLastModAsc;
import std.datasource.implementations.DataSourceCache;

public final class AsyncIterator implements Destroyable {
    /**
     * Process-wide default for quick returns, read when an iterator is constructed without an
     * explicit flag, so changing it affects only iterators created afterwards.
     */
    private static boolean mQuickReturnDefault = false;

    private boolean mDestroyed;
    private ProgressCallback mProgressCallback;
    /**
     * Whether DTOs read from pages are also written into the cache; initialised from whether the
     * data source offers a DSRemote abstraction and overridable through setPutDTOs.
     */
    private boolean mPutDTOs;
    /**
     * Observers notified of each change; added, removed and iterated only inside tasks posted to
     * the callback executor.
     */
    private final List<DataSetObserver> mObservers;
    /**
     * Size estimate reported by the iterator, stored by readNextPage and never below zero.
     */
    private long mSizeHint;
    private DataSourceCache mCache;
    private boolean mDoQuickReturns;
    private DataSourceQueryEmulator mQueryEmulator;
    private final TransactionThread mTransaction;
    /**
     * Unmodifiable copy of the worker's result list, replaced after each page read or emulated
     * query; it starts as an empty list.
     */
    private List<DTO> mLatestValues;

    private AsyncIterator(Executor executor, DataSource dataSource, DataSource cacheDataSource, DSQuery.Query query, boolean quickReturns) {
        this.mObservers = new ArrayList<>();

        this.mCache = new DataSourceCache(cacheDataSource);
        this.mDoQuickReturns = quickReturns;
        this.mQueryEmulator = new DataSourceQueryEmulator(dataSource, query);
        // The worker only receives the cache when a cache data source was given, and the same
        // condition sets the flag that makes Destroy store the final iterator back into that
        // cache.
        this.mTransaction = new TransactionThread(this, executor, dataSource, query, cacheDataSource != null ? mCache : null, cacheDataSource != null);
        // Once started, the worker blocks on its queue; nothing is read until an operation such as
        // update, nextPage or provideIndex is queued.
        this.mTransaction.start();
        this.mLatestValues = Collections.emptyList();
        // Asks the data source once whether it exposes a DSRemote abstraction; only then are
        // fetched DTOs copied into the cache by default.
        dataSource.execute(DataSource.IsolationLevel.None, s -> {
            this.mPutDTOs = s.getAbstraction(DSRemote.class).isOk();
            return Result.none();
        });
    }

    private AsyncIterator(Executor executor, DataSource dataSource, DataSource cacheDataSource, DSQuery.Query query) {
        this(executor, dataSource, cacheDataSource, query, mQuickReturnDefault);
    }

    public static void setDoQuickReturnsDefault(boolean defaultValue) {
        mQuickReturnDefault = defaultValue;
    }

    public static boolean getDoQuickReturnsDefault() {
        return mQuickReturnDefault;
    }

    /**
     * Takes effect at the next cache lookup or emulated query, since doQuickReturns is read at
     * each of those points.
     */
    public void setDoQuickReturns(boolean doQuickReturns) {
        this.mDoQuickReturns = doQuickReturns;
    }

    private boolean doQuickReturns() {
        return mDoQuickReturns;
    }

    /**
     * No cache data source is given, so the worker always issues a fresh query and quick returns
     * never apply.
     */
    public static AsyncIterator withEntries(Executor executor, DataSource dataSource, DSQuery.Query query) {
        return new AsyncIterator(executor, dataSource, null, query);
    }

    public static AsyncIterator withCachedEntries(Executor executor, DataSource dataSource, DSQuery.Query query) {
        // Uses the VFS cache as the cache data source, with the quick-return flag taken from the
        // process-wide default.
        return new AsyncIterator(executor, dataSource, VFS.getCache(), query);
    }

    public static AsyncIterator withCachedEntries(Executor executor, DataSource dataSource, DataSource cacheDataSource, DSQuery.Query query) {
        return withCachedEntries(executor, dataSource, cacheDataSource, query, mQuickReturnDefault);
    }

    public static AsyncIterator withCachedEntries(Executor executor, DataSource dataSource, DataSource cacheDataSource, DSQuery.Query query, boolean quickReturns) {
        return new AsyncIterator(executor, dataSource, cacheDataSource, query, quickReturns);
    }

    /**
     * Returns a new set holding only the QueryByFilterPathChildrenLastModAsc master, so callers
     * may change it freely.
     */
    public Set<QueryMaster> getSimulateableQueries() {
        Set<QueryMaster> ret = new HashSet<>();
        ret.add(Queries.getMaster(QueryByFilterPathChildrenLastModAsc.class));
        return ret;
    }

    public void setProgressCallback(ProgressCallback callback) {
        this.mProgressCallback = callback;
    }

    /**
     * Overrides the DSRemote-based value chosen at construction.
     */
    public void setPutDTOs(boolean putDTOs) {
        this.mPutDTOs = putDTOs;
    }

    @Override
    public void destroy() {
        if (mDestroyed) {
            return;
        }

        // The emulator is destroyed here on the caller's thread, and again by the worker if it
        // handles Destroy in emulated mode.
        this.mQueryEmulator.destroy();
        // Queuing Destroy lets the worker handle it after earlier operations; the interrupt that
        // follows wakes it if it is blocked waiting on the queue.
        this.mTransaction.exec(Operation.destroy());
        this.mTransaction.interrupt();
    }

    /**
     * Request a refresh.
     */
    public void update() {
        this.mTransaction.exec(Operation.update());
    }

    /**
     * Request the next page.
     */
    public void nextPage() {
        this.mTransaction.exec(Operation.nextPage());
    }

    /**
     * Request a refresh containing an entry with a given index.
     */
    public void provideIndex(long index) {
        // Emulated queries ignore this request and send no event.
        this.mTransaction.exec(Operation.provideEntryAt(index));
    }

    /**
     * Return the latest entries included in any previous refresh.
     */
    public List<DTO> getEntries() {
        // Returns the unmodifiable snapshot the worker last published rather than the worker's own
        // list.
        return this.mLatestValues;
    }

    public long getEstimatedSize() {
        // Never reports fewer than the entries already loaded: a hint of 10 with 25 entries loaded
        // gives 25, and a hint of 100 gives 100.
        if (mSizeHint < mLatestValues.size()) {
            return mLatestValues.size();
        } else {
            return mSizeHint;
        }
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        // Observer changes go through the callback executor, the same place events are delivered,
        // so the list is only touched by tasks on that executor.
        this.mTransaction.post(() -> {
            this.mObservers.add(observer);
        });
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.mTransaction.post(() -> {
            this.mObservers.remove(observer);
        });
    }

    public <T> Task<T> execute(Function<T, DataSource> fun) {
        return null;
    }

    private interface Adapter<V> {
        int getCount();
        int getViewTypeCount();
        int getViewType(int i);
        void registerDataSetObserver(Runnable observer);
        V getView(int i);
    }

    /**
     * Failed events carry an error; the others carry a snapshot of the whole list. Invalidated is
     * used when readNextPage cleared the list, Appended when entries were added, and NoChanges
     * when a read added nothing or a requested index was already loaded.
     */
    public enum DataSetChangedSignal {
        Failed,
        Appended,
        Invalidated,
        NoChanges
    }

    /**
     * Called from tasks run on the callback executor given at construction.
     */
    public interface DataSetObserver {
        void onDataSetChanged(DataSetChangedEvent event);
    }

    /**
     * Immutable event given to observers; the token is incremented inside each posted task, so it
     * follows the order in which the executor ran those tasks.
     */
    public final static class DataSetChangedEvent {
        private final AsyncIterator mIterator;
        private final DataSetChangedSignal mType;
        private final long mToken;
        private final Result<List<DTO>, DSErr> mREntries;

        private DataSetChangedEvent(AsyncIterator iterator, DataSetChangedSignal type, long token, Result<List<DTO>, DSErr> entries) {
            this.mIterator = iterator;
            this.mType = type;
            this.mToken = token;
            this.mREntries = entries;
        }

        public AsyncIterator getIterator() {
            return mIterator;
        }

        public Result<List<DTO>, DSErr> getEntries() {
            return mREntries;
        }

        public long getToken() {
            return mToken;
        }

        public DataSetChangedSignal getType() {
            return mType;
        }
    }

    /**
     * Receives the emulator's progress value and the number of DTOs it has processed so far.
     */
    public interface ProgressCallback {
        void onProgress(float progress, int loaded);
    }

    /**
     * Progress report from the emulator, forwarded to the ProgressCallback by getEmulatedResults.
     */
    public final static class DataSourceQueryEmulationEvent {
        private final float mProgress;
        private final int mProcessedDTOs;

        DataSourceQueryEmulationEvent(float progress, int processedDTOs) {
            this.mProgress = progress;
            this.mProcessedDTOs = processedDTOs;
        }

        public float getProgress() {
            return this.mProgress;
        }

        public int getProcessedDTOs() {
            return this.mProcessedDTOs;
        }
    }

    /**
     * QuickRefresh is never requested through the public methods; the worker enqueues it itself
     * when a background revalidation or the emulator yields results.
     */
    private enum OpCode {
        Destroy,
        Update,
        NextPage,
        ProvideIndex,
        QuickRefresh,
    }

    /**
     * A queued request for the worker. accessibleIndex only matters for ProvideIndex and is -1 for
     * the other factories. The list constructor fills refreshDTOs for emulated refreshes and the
     * iterator constructor fills refreshIterator for data source refreshes.
     */
    static class Operation {
        final OpCode opCode;
        final long accessibleIndex;
        Result<List<DTO>, DSErr> refreshDTOs;
        Result<Iterator<DTO>, DSErr> refreshIterator;

        private Operation(OpCode opCode, long index) {
            this.opCode = opCode;
            this.accessibleIndex = index;
        }

        /**
         * An error wins over entries: passing both yields an err result and the entries are
         * dropped.
         */
        Operation(OpCode opCode, List<DTO> entries, DSErr err) {
            this.opCode = opCode;
            this.accessibleIndex = 0;

            if (err != null) {
                this.refreshDTOs = Result.err(err);
            } else {
                this.refreshDTOs = Result.ok(entries);
            }
        }

        Operation(OpCode opCode, Iterator<DTO> it, DSErr err) {
            this.opCode = opCode;
            this.accessibleIndex = 0;

            if (err != null) {
                this.refreshIterator = Result.err(err);
            } else {
                this.refreshIterator = Result.ok(it);
            }
        }

        public Result<List<DTO>, DSErr> getRefreshDTOs() {
            return this.refreshDTOs;
        }

        public Result<Iterator<DTO>, DSErr> getRefreshIterator() {
            return this.refreshIterator;
        }

        public static Operation destroy() {
            return new Operation(OpCode.Destroy, -1);
        }

        public static Operation update() {
            return new Operation(OpCode.Update, -1);
        }

        public static Operation nextPage() {
            return new Operation(OpCode.NextPage, -1);
        }

        public static Operation provideEntryAt(long index) {
            return new Operation(OpCode.ProvideIndex, index);
        }
    }

    /**
     * Consumes the operation queue one operation at a time and publishes results to observers
     * through the callback executor.
     */
    static class TransactionThread extends Thread {
        /**
         * Event counter, incremented inside each posted task right before its event is built.
         */
        private long mToken;
        /**
         * Latest background revalidation. It starts as a settable task so that queryWithCache
         * always has a task to interrupt, and it is replaced while holding the thread's monitor.
         */
        private Task mQuickRefreshTask;
        private final AsyncIterator mParent;
        /**
         * Atomic because it is also read by the background revalidation task and by the emulator's
         * progress callback.
         */
        private AtomicBoolean mDestroyed;
        private final DataSource mDataSource;
        private final DSQuery.Query mQuery;
        private boolean mUpdateCache;
        private final Executor mExecutorCallbacks;
        private final BlockingQueue<Operation> mQueryQueue;
        /**
         * Entries read so far from the current iterator, in read order; cleared whenever
         * readNextPage is told or finds the iterator invalidated, and replaced wholesale by
         * emulated results.
         */
        private final List<DTO> mResultCache;
        private DataSourceCache mCache;

        TransactionThread(AsyncIterator parent, Executor executor, DataSource dataSource, DSQuery.Query query, DataSourceCache cache, boolean updateCache) {
            this.mQuickRefreshTask = Task.SettableTask.create();
            this.mParent = parent;
            this.mDestroyed = new AtomicBoolean(false);
            this.mDataSource = dataSource;
            this.mQuery = query;
            this.mUpdateCache = updateCache;
            this.mExecutorCallbacks = executor;
            this.mQueryQueue = new LinkedBlockingQueue<>();
            this.mResultCache = new ArrayList<>();
            this.mCache = cache;
            // The thread name joins the data source id and the query text.
            setName(this.mDataSource.getId() + ": " + this.mQuery.toString());
        }

        /**
         * A LinkedBlockingQueue made without a capacity allows Integer.MAX_VALUE entries, so put
         * returns at once in practice; an interrupt is rethrown as a Panic.
         */
        void exec(Operation op) {
            try {
                this.mQueryQueue.put(op);
            } catch (InterruptedException e) {
                throw new Panic(e);
            }
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Operation operation;
                    try {
                        // An interrupt while idle is treated as a Destroy request, which ends a
                        // worker blocked here when destroy interrupts it.
                        operation = this.mQueryQueue.take();
                    } catch (InterruptedException e) {
                        operation = Operation.destroy();
                    }

                    // Emulated queries stay in this inner loop for good. They leave run only
                    // through Destroy, and the data source query path below is
                    // never reached.
                    if (mParent.mQueryEmulator.isQueryEmulated()) {
                        while (true) {
                            try {
                                while (true) {
                                    switch (operation.opCode) {
                                        case QuickRefresh:
                                        {
                                            // Passing the DTOs as a seed makes getEmulatedResults
                                            // skip the full emulated query and only store and
                                            // publish them.
                                            getEmulatedResults(operation.getRefreshDTOs());
                                            // Applies the quick refresh; the worker keeps
                                            // taking operations.
                                            break;
                                        }
                                        case Destroy:
                                        {
                                            mDestroyed.set(true);
                                            mParent.mQueryEmulator.destroy();
                                            return;
                                        }
                                        case Update:
                                        {
                                            // Runs the whole emulated query; with quick returns
                                            // on, intermediate results come back as QuickRefresh
                                            // operations on this queue.
                                            getEmulatedResults(null);
                                            break;
                                        }
                                        case NextPage:
                                        {
                                            // Emulated results are not paged, so a next-page
                                            // request runs the full query again, exactly as Update
                                            // does.
                                            getEmulatedResults(null);
                                            break;
                                        }
                                        case ProvideIndex:
                                        {
                                            // Index requests are ignored in emulated mode and send
                                            // no event.
                                            break;
                                        }
                                        default:
                                        {
                                            LoggerFactory.getLogger(getClass()).error("unkown opcode " + operation.opCode);
                                            throw new InternalError("unkown opcode " + operation.opCode);
                                        }
                                    }

                                    // Later operations are taken here, so once a query is emulated
                                    // the outer take is not reached again.
                                    operation = this.mQueryQueue.take();
                                }
                            } catch (InterruptedException ie) {
                                // interrupted while waiting; the current operation is processed again
                            }
                        }
                    }

                    // The lambda needs an effectively final copy of the operation that opened this
                    // data source session.
                    Operation finalOperation = operation;
                    Result result;
                    // processOperation keeps handling later operations on the same iterator and
                    // returns only on Destroy or a revalidation error, so one execute call can
                    // span many operations.
                    Function processor = it -> processOperation(finalOperation, (Iterator<DTO>) it);

                    // With a cache a stored iterator may be reused; without one every session
                    // starts a fresh DS.query.
                    if (mCache != null) {
                        result = this.mDataSource.execute(DataSource.IsolationLevel.None, s -> queryWithCache(processor, s));
                    } else {
                        result = this.mDataSource.execute(DataSource.IsolationLevel.None, s -> queryWithoutCache(processor, s));
                    }

                    // An error on a Destroy session stops the worker; any other error is sent to
                    // observers as Failed and the loop takes the next operation, which opens a new
                    // session.
                    if (result.hasErr()) {
                        if (operation.opCode == OpCode.Destroy) {
                            this.mDestroyed.set(true);
                            break;
                        } else {
                            dispatchErr((DSErr) result.getErr());
                        }
                    }

                    // processOperation sets this on Destroy, so a Destroy that completes without
                    // error ends the loop here.
                    if (this.mDestroyed.get()) {
                        break;
                    }
                }
            } catch (Throwable t) {
                // Any unexpected throwable, including the InternalError for an unknown opcode,
                // marks the worker destroyed and is rethrown as a Panic on the main executor
                // instead of only ending this thread.
                Exec.inMain().submit(() -> {
                    this.mDestroyed.set(true);
                    throw new Panic("unexpected crash, rethrow in main", t);
                });
            }
        }

        final Result processOperation(Operation operation, Iterator<DTO> it) {
            // The iterator this session started with; ProvideIndex compares against it to choose
            // between Invalidated and Appended.
            Iterator<DTO> initial = it;
            while (true) {
                try {
                    while (true) {
                        switch (operation.opCode) {
                            case Destroy: {
                                // On Destroy the current iterator is stored under the same cache,
                                // data source and query that queryWithCache later looks up.
                                if (mUpdateCache && mCache != null) {
                                    DataSourceCache.putIterator(mCache.getDataSource(), mDataSource, mQuery, it);
                                }
                                mDestroyed.set(true);
                                return Result.none();
                            }
                            case Update: {
                                // Update revalidates first, then readNextPage clears the list,
                                // reads one page from the fresh iterator and sends it out.
                                Result<Iterator<DTO>, DSErr> rer = it.revalidate();
                                if (rer.hasErr()) {
                                    return Result.err(rer.getErr());
                                }

                                it = readNextPage(rer.get(), true, true);
                                break;
                            }
                            case NextPage: {
                                // Continues from the current position, appending one page to the
                                // list and sending an event.
                                it = readNextPage(it, false, true);
                                break;
                            }
                            case ProvideIndex: {
                                // Already loaded: with 20 entries and index 19 (20 - 1 >= 19)
                                // observers get a NoChanges event with a copy of the list and
                                // nothing is read.
                                if (mResultCache.size() - 1 >= operation.accessibleIndex) {
                                    List<DTO> snapshot = new ArrayList<>(mResultCache);
                                    post(() -> {
                                        mToken += 1;
                                        DataSetChangedEvent event = new DataSetChangedEvent(mParent, DataSetChangedSignal.NoChanges, mToken, Result.ok(snapshot));
                                        for (DataSetObserver observer : mParent.mObservers) {
                                            observer.onDataSetChanged(event);
                                        }
                                    });

                                    break;
                                }

                                // Reads pages silently until the index is covered or a read adds
                                // nothing; starting at -1 forces the first read. With page size
                                // 13, 20 entries loaded and index 40, the list grows to 33 and
                                // then to 46, where 45 >= 40 stops the loop.
                                int prevSize = -1;
                                while (prevSize != mResultCache.size()) {
                                    prevSize = mResultCache.size();
                                    it = readNextPage(it, false, false);

                                    if (mResultCache.size() - 1 >= operation.accessibleIndex) {
                                        break;
                                    }
                                }

                                // True when readNextPage handed back a different iterator from the
                                // one the session began with.
                                boolean invalidated = initial != it;
                                // Copied now so that the posted task sees the list as it is after
                                // this operation, not after later reads.
                                List<DTO> loaded = new ArrayList<>(mResultCache);
                                post(() -> {
                                    mToken += 1;
                                    DataSetChangedEvent event = new DataSetChangedEvent(mParent, invalidated ? DataSetChangedSignal.Invalidated : DataSetChangedSignal.Appended, mToken, Result.ok(loaded));
                                    for (DataSetObserver observer : mParent.mObservers) {
                                        observer.onDataSetChanged(event);
                                    }
                                });
                                break;
                            }
                            case QuickRefresh: {
                                // The background revalidation's iterator replaces the current one;
                                // a revalidation error ends the session with that error.
                                Result<Iterator<DTO>, DSErr> rit = operation.getRefreshIterator();
                                if (rit.hasErr()) {
                                    return Result.err(rit.getErr());
                                }

                                it = readNextPage(rit.get(), true, true);
                                break;
                            }
                            default: {
                                LoggerFactory.getLogger(getClass()).error("unkown opcode " + operation.opCode);
                                throw new InternalError("unkown opcode " + operation.opCode);
                            }
                        }

                        // Waits here for the next operation while keeping the same iterator open
                        // between operations.
                        operation = this.mQueryQueue.take();
                    }
                } catch (InterruptedException e) {
                    // interrupted while waiting; the current operation is processed again
                }
            }
        }

        final Result queryWithCache(Function processor, DataSourceTransaction tx) {
            // Looks up an iterator previously stored for this cache, data source and query.
            Result<Iterator<DTO>, DSErr> existing = DataSourceCache.getIterator(this.mCache.getDataSource(), this.mDataSource, this.mQuery);
            if (existing.isOk()) {
                // Quick return: the cached iterator is processed at once, while any earlier
                // background revalidation is interrupted and a new one is started, whose result
                // arrives later as a QuickRefresh.
                if (this.mParent.doQuickReturns()) {
                    // Interrupting the old task and storing the new one happen as one step for any
                    // code holding the same lock.
                    synchronized (AsyncIterator.TransactionThread.this) {
                        this.mQuickRefreshTask.interrupt();
                        this.mQuickRefreshTask = Task.create(Exec.inLimitedBackground(), () -> {
                           return refreshQuickly(existing);
                        });
                    }

                    return (Result) processor.apply(existing.get());
                } else {
                    // Without quick returns the cached iterator is revalidated first; if that
                    // fails the code falls through to a fresh query below.
                    Result<Iterator<DTO>, DSErr> rit = existing.get().revalidate();
                    if (rit.isOk()) {
                        return (Result) processor.apply(rit.get());
                    }
                }
            }

            // Reached when nothing is cached or the cached iterator could not be revalidated.
            return DS.query(this.mDataSource, this.mQuery, processor);
        }

        final Result refreshQuickly(Result<Iterator<DTO>, DSErr> existing) {
            Result<Iterator<DTO>, DSErr> rer = existing.get().revalidate();

            // Gives up without enqueuing when this task was interrupted, the worker is destroyed,
            // or the revalidation failed because of an interruption, so a refresh replaced by a
            // newer one adds nothing to the queue.
            if (Thread.currentThread().isInterrupted() || this.mDestroyed.get() || (rer.hasErr() && Lang.traceContains(rer.getErr(), InterruptedException.class))) {
                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Interrupted));
            }

            // Other revalidation errors are still enqueued, so processOperation ends the session
            // with that error.
            exec(new Operation(OpCode.QuickRefresh, rer.isOk() ? rer.get() : null, rer.hasErr() ? rer.getErr() : null));
            return Result.none();
        }

        final Result queryWithoutCache(Function processor, DataSourceTransaction tx) {
            // Always starts a fresh query, so no cached iterator and no quick return are used
            // here.
            return DS.query(this.mDataSource, this.mQuery, processor);
        }

        private void getEmulatedResults(Result<List<DTO>, DSErr> seed) {
            // Callback for intermediate emulator results; each one is enqueued as a QuickRefresh,
            // whose DTOs later come back here as the seed.
            DataSourceQueryEmulator.QuickUpdateRunnable warm = new DataSourceQueryEmulator.QuickUpdateRunnable() {
                @Override
                public void redefine(Result<List<DTO>, DSErr> entries) {
                    TransactionThread.this.exec(new Operation(OpCode.QuickRefresh, entries.isOk() ? entries.get() : null, entries.hasErr() ? entries.getErr() : null));
                }
            };
            
            // A seed skips the emulated query. Otherwise the whole list is computed, with progress
            // forwarded to the ProgressCallback and isInterrupted tied to the destroyed flag.
            Result<List<DTO>, DSErr> result = seed != null ? seed : mParent.mQueryEmulator.queryEntireList(new Progress<DataSourceQueryEmulationEvent>() {
                @Override
                public void publishProgress(DataSourceQueryEmulationEvent p) {
                    if (mParent.mProgressCallback != null) {
                        mParent.mProgressCallback.onProgress(p.getProgress(), p.getProcessedDTOs());
                    }
                }

                @Override
                public boolean isInterrupted() {
                    return mDestroyed.get();
                }
            }, !mParent.doQuickReturns() ? null : warm);

            if (result.isOk()) {
                // The result replaces the list entirely; emulated results are never appended to
                // earlier ones.
                mResultCache.clear();
                mResultCache.addAll(result.get());

                if (mParent.mPutDTOs && mCache != null) {
                    // Copied before being handed to the background task, so the cache writes use a
                    // list separate from the result.
                    ArrayList<DTO> values = new ArrayList<>(result.get());
                    Task.create(Exec.inLimitedBackground(), () -> {
                        for (DTO dto : values) {
                            DataSourceCache.putDTO(mCache.getDataSource(), dto);
                        }

                        return Result.none();
                    });
                }

                mParent.mLatestValues = Collections.unmodifiableList(new ArrayList<>(mResultCache));

                List<DTO> snapshot = new ArrayList<DTO>(mResultCache);
                post(() -> {
                    mToken += 1;
                    // Sent as Appended even though the list was replaced rather than extended.
                    DataSetChangedEvent event = new DataSetChangedEvent(mParent, DataSetChangedSignal.Appended, mToken, Result.ok(snapshot));
                    for (DataSetObserver observer : mParent.mObservers) {
                        observer.onDataSetChanged(event);
                    }
                });
            } else {
                // Failures reach observers only as a Failed event; mResultCache and mLatestValues
                // keep their previous contents.
                dispatchErr(result.getErr());
            }
        }

        /**
         * Leaves the result list as it is and only tells observers about the error.
         */
        void dispatchErr(DSErr err) {
            post(() -> {
                mToken += 1;
                DataSetChangedEvent event = new DataSetChangedEvent(mParent, DataSetChangedSignal.Failed, mToken, Result.err(err));
                for (DataSetObserver observer : mParent.mObservers) {
                    observer.onDataSetChanged(event);
                }
            });
        }

        void post(Runnable callback) {
            // Observer work runs as tasks on the callback executor rather than directly in the
            // calling code.
            this.mExecutorCallbacks.submit(callback);
        }

        /**
         * Reads up to one page from the iterator into mResultCache, optionally clearing the list
         * first and optionally posting an event. It returns the iterator to use next, which
         * differs from the one passed in only after a revalidation.
         */
        Iterator<DTO> readNextPage(Iterator<DTO> it, boolean invalidated, boolean sendOut) {
            if (invalidated) {
                this.mResultCache.clear();
            }

            Result<Long, DSErr> est = it.getSizeHint();
            if (est.isOk()) {
                this.mParent.mSizeHint = est.get();
                // A negative hint is stored as 0.
                if (this.mParent.mSizeHint < 0) {
                    this.mParent.mSizeHint = 0;
                }
            }


            // Page size comes from the query, with 13 as the fallback passed to get; pagesLeft
            // counts entries still to read on this page, not pages.
            long currentPageSize = this.mQuery.getPageSize().get(13L);
            long pagesLeft = currentPageSize;
            Iterator<DTO> cur = it;
            long newItems = 0;
            List<DTO> toCache = new ArrayList<>();
            while (pagesLeft > 0) {
                // Steps one entry at a time; a returned count of 0 means the end was reached.
                Result<Long, DSErr> move = cur.move(1);
                if (!move.isOk()) {
                    // If the iterator became invalid mid-page, it is revalidated, the list is
                    // cleared and a full page is read again from the new iterator; the event then
                    // says Invalidated.
                    if (move.getErr().getType() == DSErr.DSErrType.IteratorInvalidated) {
                        Result<Iterator<DTO>, DSErr> rit = cur.revalidate();
                        if (rit.hasErr()) {
                            // If revalidation fails, the error is reported and the old iterator is
                            // returned; nothing is cached or published.
                            dispatchErr(rit.getErr());
                            return cur;
                        }

                        invalidated = true;

                        cur = rit.get();
                        currentPageSize = this.mQuery.getPageSize().get(13L);
                        pagesLeft = currentPageSize;

                        this.mResultCache.clear(); // new values ahead
                        continue;
                    } else {
                        // Returning here skips the cache writes and the update of mLatestValues
                        // for entries already read on this page.
                        dispatchErr(move.getErr());
                        // A move error of any other kind is reported and reading stops.
                        return cur;
                    }
                }

                if (move.get() > 0) {
                    Result<DTO, DSErr> current = cur.getCurrent();
                    if (current.isOk()) {
                        toCache.add(current.get());
                        this.mResultCache.add(current.get());
                        pagesLeft--;
                        newItems++;
                    } else {
                        if (current.getErr().getType() == DSErr.DSErrType.IteratorInvalidated) {
                            // An invalidated current entry just sends the loop round again without
                            // counting an entry.
                            continue;
                        } else {
                            dispatchErr(current.getErr());
                            return cur;
                        }
                    }
                } else {
                    // End of data: the page ends short, or empty when nothing was left.
                    break;
                }
            }

            // New entries are copied into the cache on a background task so the worker does not
            // wait for the writes.
            if (this.mParent.mPutDTOs && this.mCache != null) {
                Task.create(Exec.inLimitedBackground(), () -> {
                    for (DTO dto : toCache) {
                        DataSourceCache.putDTO(mCache.getDataSource(), dto);
                    }

                    return Result.none();
                });
            }

            this.mParent.mLatestValues = Collections.unmodifiableList(new ArrayList<>(mResultCache));

            if (sendOut) {
                List<DTO> copy = new ArrayList<DTO>(this.mResultCache);

                // Invalidated wins over counts; otherwise NoChanges when the page added nothing,
                // such as a next page at the end of the data, and Appended when it added any
                // entries.
                DataSetChangedSignal signal = invalidated ? DataSetChangedSignal.Invalidated : (newItems == 0 ? DataSetChangedSignal.NoChanges : DataSetChangedSignal.Appended);
                post(() -> {
                    mToken += 1;
                    DataSetChangedEvent event = new DataSetChangedEvent(mParent, signal, mToken, Result.ok(copy));

                    for (DataSetObserver observer : mParent.mObservers) {
                        observer.onDataSetChanged(event);
                    }
                });
            }

            // Callers must keep using the returned iterator, as it may be the revalidated one.
            return cur;
        }
    }
}
