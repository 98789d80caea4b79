package com.brilaro.wdg.bitmap;

import com.brilaro.wdg.DecErr;
import com.brilaro.wdg.DecErrType;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.IGraphics;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.core.lang.Objects;

import io.IOErr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

import std.Lang;
import std.Optional;
import std.Panic;
import std.Result;
import std.ThreadSafe;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Executor;
import std.concurrent.Task;
import std.concurrent.TaskContext;
import std.concurrent.TaskWithProgress;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSPathRead;
import std.datasource.implementations.DataSourceCache;

/**
 * Applies a rasterizer to bitmaps and loads bitmaps through a {@link BitmapLoader} with an optional cache.
 */
public final class BitmapLookAndFeel<E extends BitmapLookAndFeel.LookAndFeelOptions> {
    /**
     * Pool for the preflight stage, sized to twice the number of available processors.
     */
    private static final Executor sPreflightDecode;

    static {
        int left = Runtime.getRuntime().availableProcessors() * 2;
        // Core and maximum size are equal and the queue is unbounded, so the pool never grows
        // beyond this count. With 4 processors it runs 8 threads and queues everything else. The
        // keep-alive of 120 seconds only affects threads above the core size. The threads are
        // daemons, so pending preflight work does not keep the JVM alive.
        sPreflightDecode = Exec.from(new ThreadPoolExecutor(left, left, 120, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),(runnable)->{
            Thread thread=new Thread(runnable);
            thread.setDaemon(true);
            thread.setName("BitmapLookAndFeel_preflight");
            return thread;
        }));
    }

    /**
     * A bitmap rasterizer which does not implement {@link ThreadSafe} is called while synchronized on its instance.
     */
    public interface BitmapRasterizer<E extends LookAndFeelOptions> {
        IBitmap createBitmap(E decoderOptions, IBitmap original) throws OutOfMemoryError;
    }

    public interface BitmapLoader extends ThreadSafe {
        /**
         * What type of cache does this loader need?
         */
        CacheUsage getCacheUsage();

        /**
         * Loads the bitmap for the given id.
         *
         * @param lookAndFeel reference for the {@link BitmapLookAndFeel}.
         * @param tx          the transaction for the main datasource.
         * @param id          the id of the resource to load.
         * @param cacheTx     the cache transaction, or null if no cache is available.
         * @param cachePath   the path prepared for the cache, or null.
         * @return The {@link AdvancedBitmapResult} which must not be null.
         */
        AdvancedBitmapResult onLoad(BitmapLookAndFeel<?> lookAndFeel, DataSourceTransaction tx, Id id, @Nullable DataSourceTransaction cacheTx, @Nullable Path cachePath);

        /**
         * Prepares the cache for the given id. Only called if a cache is available.
         *
         * @param lookAndFeel The L&F instance
         * @param tx          The source transaction
         * @param id          The source ID
         * @param cacheTx     The transaction of the cache.
         * @return a nullable path which is handed to {@link #onLoad(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction, Path)}.
         * @throws PreparationFailedException If an error occurred and the method {@link #onLoad(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction, Path)}
         *                                    cannot be called.
         */
        @Nullable
        Path onPrepareCache(BitmapLookAndFeel<?> lookAndFeel, DataSourceTransaction tx, Id id, DataSourceTransaction cacheTx) throws PreparationFailedException;
    }

    /**
     * What caching behavior is required from the loader?
     */
    public enum CacheUsage {
        /**
         * The loader works with or without a cache.
         */
        Ignored,
        /**
         * A cache must be available, otherwise loading fails.
         */
        Required,
    }

    /**
     * If this exception is thrown from {@link BitmapLoader#onPrepareCache(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction)}
     * the method {@link BitmapLoader#onLoad(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction, Path)} will not be called
     * anymore and the {@link AdvancedBitmapResult} will be initialized as failed.
     */
    public static class PreparationFailedException extends Exception {

        public PreparationFailedException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The state of an {@link AdvancedBitmapResult}.
     */
    public enum BitmapResultState {
        /**
         * The result is okay and you can expect the bitmap to be valid.
         */
        Ok,
        /**
         * A sloppy result whose source revision has changed in the meantime.
         */
        SloppyRevisionMismatch,
        /**
         * A sloppy result with a low resolution version of the original.
         */
        SloppyLowResOriginal,
        /**
         * A sloppy result with a low resolution thumbnail.
         */
        @Deprecated
        SloppyLowResThumb,
        /**
         * A bitmap is available but decoding errors have occurred.
         */
        SloppyDecErr,
        /**
         * The execution has unrecoverably failed.
         */
        Failed,
        /**
         * Interrupted, the execution has failed but it was an intended cancellation.
         */
        Cancelled,
    }

    /**
     * The outcome of loading a bitmap: an optional bitmap, an optional DTO, the decoding errors and a state.
     */
    public static final class AdvancedBitmapResult {
        private BitmapResultState mState;

        private final List<DecErr> mDecErrs = new ArrayList<>();
        private Optional<IBitmap> mBmp = Optional.none();
        private Optional<DTO> mDTO = Optional.none();

        private AdvancedBitmapResult() {

        }

        /**
         * Returns true if a bitmap exists and no decoder error was raised.
         */
        private boolean isExact() {
            // Any recorded decoder error makes a result inexact, even if a bitmap is present.
            return mDecErrs.size() == 0 && mBmp.isPresent();
        }

        private boolean hasBitmap() {
            return mBmp.isPresent();
        }


        private AdvancedBitmapResult makeSloppy(DSErr err) {
            return makeSloppy(DecErr.fromDataSource(err));
        }

        /**
         * This returns a new result and leaves this one unchanged. Bitmap and DTO are shared, the
         * previous errors are copied and the new error is appended last. The state is always
         * SloppyDecErr.
         */
        private AdvancedBitmapResult makeSloppy(DecErr err) {
            AdvancedBitmapResult res = new AdvancedBitmapResult();
            res.mDTO = mDTO;
            res.mDecErrs.addAll(mDecErrs);
            res.mBmp = mBmp;
            res.mDecErrs.add(err);
            res.mState = BitmapResultState.SloppyDecErr;
            return res;
        }

        public Optional<DTO> getDTO() {
            return mDTO;
        }

        public Optional<IBitmap> getBitmap() {
            return mBmp;
        }


        /**
         * The bitmap is replaced while errors, DTO and state are taken over from src. src itself
         * is not modified.
         */
        public static AdvancedBitmapResult withNewBitmap(AdvancedBitmapResult src, IBitmap b) {
            AdvancedBitmapResult res = new AdvancedBitmapResult();
            res.mBmp = Optional.some(b);
            res.mDecErrs.addAll(src.mDecErrs);
            res.mDTO = src.mDTO;
            res.mState = src.mState;
            return res;
        }

        /**
         * Like withNewBitmap, but the state is forced to SloppyDecErr even if src has no errors.
         */
        public static AdvancedBitmapResult withNewBitmapSloppyDecErr(AdvancedBitmapResult src, IBitmap b) {
            AdvancedBitmapResult res = new AdvancedBitmapResult();
            res.mBmp = Optional.some(b);
            res.mDecErrs.addAll(src.mDecErrs);
            res.mDTO = src.mDTO;
            res.mState = BitmapResultState.SloppyDecErr;
            return res;
        }

        private static AdvancedBitmapResult lowResLimitedCache(IBitmap b) {
            AdvancedBitmapResult result = new AdvancedBitmapResult();
            result.mState = BitmapResultState.SloppyLowResThumb;
            result.mBmp = Optional.some(b);
            return result;
        }

        public static AdvancedBitmapResult lowResOriginal(IBitmap b) {
            AdvancedBitmapResult result = new AdvancedBitmapResult();
            result.mState = BitmapResultState.SloppyLowResOriginal;
            result.mBmp = Optional.some(b);
            return result;
        }

        public static AdvancedBitmapResult ok(IBitmap b) {
            AdvancedBitmapResult result = new AdvancedBitmapResult();
            result.mState = BitmapResultState.Ok;
            result.mBmp = Optional.some(b);
            return result;
        }

        /**
         * Only the bitmap and the state are stored. Neither revision is kept in the result.
         */
        private static AdvancedBitmapResult mismatch(IBitmap b, String cachedRevision, String actualRevision) {
            AdvancedBitmapResult result = new AdvancedBitmapResult();
            result.mState = BitmapResultState.SloppyRevisionMismatch;
            result.mBmp = Optional.some(b);
            return result;
        }

        private static AdvancedBitmapResult sloppy(IBitmap b, DSErr ds) {
            return sloppy(b, DecErr.fromDataSource(ds));
        }

        private static AdvancedBitmapResult sloppy(IBitmap b, DecErr err) {
            AdvancedBitmapResult result = new AdvancedBitmapResult();
            result.mState = BitmapResultState.SloppyDecErr;
            result.mDecErrs.add(err);
            result.mBmp = Optional.some(b);
            return result;
        }


        public static AdvancedBitmapResult cancelled() {
            AdvancedBitmapResult result = new AdvancedBitmapResult();
            result.mState = BitmapResultState.Cancelled;
            return result;
        }


        public static AdvancedBitmapResult failed(DecErr err) {
            AdvancedBitmapResult result = new AdvancedBitmapResult();
            // The state is Cancelled when the error is an InterruptedException or an IOErr of type
            // Interrupt, and Failed otherwise. The result never carries a bitmap.
            result.mState = Lang.match(err,
                    Lang.unmatched((e) -> BitmapResultState.Failed),
                    Lang.is(InterruptedException.class, (ie) -> BitmapResultState.Cancelled),
                    Lang.is(IOErr.class, IOErr.IOErrType.Interrupt, ioErr -> BitmapResultState.Cancelled));

            result.mDecErrs.add(err);
            return result;
        }

        public static AdvancedBitmapResult failedDec(List<DecErr> decErr) {
            AdvancedBitmapResult result = new AdvancedBitmapResult();

            // The same mapping applies to a whole list of errors. The list is stored completely,
            // in its given order.
            result.mState = Lang.match(decErr,
                    Lang.unmatched((e) -> BitmapResultState.Failed),
                    Lang.is(InterruptedException.class, (ie) -> BitmapResultState.Cancelled),
                    Lang.is(IOErr.class, IOErr.IOErrType.Interrupt, err -> BitmapResultState.Cancelled));


            result.mDecErrs.addAll(decErr);
            return result;
        }

        public static AdvancedBitmapResult failed(DSErr dsErr) {
            return failed(DecErr.fromDataSource(dsErr));
        }

        public static AdvancedBitmapResult failedDS(List<DSErr> errList) {
            return failedDec(DecErr.fromDataSource(errList));
        }


        public BitmapResultState getState() {
            return mState;
        }

        /**
         * Returns the list of errors which have occurred while decoding.
         */
        public List<DecErr> getDecoderError() {
            // The returned view is read-only but still reflects the internal list.
            return Collections.unmodifiableList(mDecErrs);
        }
    }


    public interface LookAndFeelOptions {
        Scale getScale();

        boolean isPreferPreRotate();

        boolean isPreferQuality();

        /**
         * The version is part of the options hash, so changing it yields a different cache path.
         *
         * @return the loader revision.
         */
        int getVersion();
    }

    private final E mOptions;

    private final BitmapRasterizer<E> mRasterizer;

    private String mDescriptor;
    private final int mCompressQuality = 95;
    private final IGraphics mGraphics;

    int getCompressQuality() {
        // The quality is fixed at 95 and does not depend on the options.
        return mCompressQuality;
    }


    public BitmapLookAndFeel(IGraphics g, E defaultOptions, BitmapRasterizer<E> rasterizer) {
        mOptions = defaultOptions;
        mRasterizer = rasterizer;
        mGraphics = g;
    }

    public E getOptions() {
        return mOptions;
    }

    public IGraphics getGraphics() {
        return mGraphics;
    }

    public Result<IBitmap, DecErr> execute(IBitmap src) {
        try {

            IBitmap res;
            // Rasterizers marked ThreadSafe run concurrently. Others are serialized by locking
            // their own instance, so other code synchronizing on the same rasterizer also waits.
            if (mRasterizer instanceof ThreadSafe) {
                res = mRasterizer.createBitmap(mOptions, src);
            } else {
                // rasterizers which are not thread safe are serialized on their instance
                synchronized (mRasterizer) {
                    res = mRasterizer.createBitmap(mOptions, src);
                }
            }
            // A bitmap belonging to another graphics context is copied into this one and the
            // original is destroyed. The caller therefore always gets a bitmap of getGraphics().
            if (res.getGraphics() != getGraphics()) {
                LoggerFactory.getLogger(getClass()).warn("the rasterizer {} returned a bitmap in the wrong context", mRasterizer);
                IBitmap copy = UtilBitmap.copy(getGraphics(), res);
                res.destroy();
                res = copy;
            }
            return Result.ok(res);
        } catch (OutOfMemoryError error) {
            // Only an OutOfMemoryError thrown while rasterizing or copying is converted into a
            // DecErr. Other throwables propagate.
            return Result.err(new DecErr(DecErrType.OutOfMemory, "failed to raster the buffer"));
        }
    }

    /**
     * Calls {@link #execute(DataSource, Id, boolean, boolean, TaskContext)} with useEstimation=true, offlineMustExist=true
     * and a no-op TaskContext.
     *
     * @param resValue the {@link Id} which may be an absolute or relative id
     * @return a result.
     */
    @Deprecated
    public Result<IBitmap, DecErr> execute(DataSource dataSrc, Id resValue) {
        // The supplied context never reports an interruption, so the load cannot be cancelled
        // through it.
        return execute(dataSrc, resValue, true, true, new TaskContext<Float>() {
            @Override
            public boolean isInterrupted() {
                return false;
            }

            @Override
            public void publishProgress(Float progress) {

            }
        });
    }

    /**
     * Loads and decodes the given resource with {@link StandardBitmapLoader#EXACT}.
     *
     * @param dataSrc          the data source from where to load.
     * @param resValue         the resource id to get the data from the data source.
     * @param useEstimation    unused.
     * @param offlineMustExist unused.
     * @param taskContext      unused.
     * @return the bitmap or the first decoder error.
     */
    @Deprecated
    public Result<IBitmap, DecErr> execute(DataSource dataSrc, Id resValue, boolean useEstimation, boolean offlineMustExist, TaskContext<Float> taskContext) {
        // The data source is wrapped in a pool created on the spot, so this call does not use a
        // cache.
        AdvancedBitmapResult res = execute(DataSourcePool.create(dataSrc), resValue, StandardBitmapLoader.EXACT);
        if (res.getBitmap().isPresent()) {
            return Result.ok(res.getBitmap().get());
        } else {
            // A result without a bitmap and without errors, for example one from cancelled(), ends
            // in a Panic here.
            if (res.getDecoderError().isEmpty()) {
                throw new Panic();
            }
            // Only the first decoder error is returned. Any further errors are dropped.
            return Result.err(res.getDecoderError().get(0));
        }
    }

    @Deprecated
    public AdvancedBitmapResult executeFromCache(DataSource dataSrc, Id resValue, LoadFlag... loadFlags) {
        // A null progress context is passed, which the flag-based execute never reads.
        return execute(DataSourcePool.create(dataSrc), resValue, null, loadFlags);
    }

    /**
     * Picks a standard loader from the flags and calls {@link #execute(DataSourcePool, Id, BitmapLoader)}.
     * {@link LoadFlag#Offline} selects {@link StandardBitmapLoader#OFFLINE}, {@link LoadFlag#NotSloppy} selects
     * {@link StandardBitmapLoader#EXACT}, otherwise {@link StandardBitmapLoader#SLOPPY} is used.
     *
     * @param resValue       the id of the resource to load.
     * @param progressReport unused.
     * @param loadFlags      The desired flags used to load.
     * @return the result, never null.
     */
    @Deprecated
    public AdvancedBitmapResult execute(DataSourcePool ds, Id resValue, TaskContext<Float> progressReport, LoadFlag... loadFlags) {
        Set<LoadFlag> set = convertFlags(loadFlags);
        // Offline takes precedence over NotSloppy when both flags are given.
        if (set.contains(LoadFlag.Offline)) {
            return execute(ds, resValue, StandardBitmapLoader.OFFLINE);
        } else if (set.contains(LoadFlag.NotSloppy)) {
            return execute(ds, resValue, StandardBitmapLoader.EXACT);
        }
        return execute(ds, resValue, StandardBitmapLoader.SLOPPY);
    }

    /**
     * This is the primary method to create a bitmap via a look and feel. It uses three hooks of the loader:
     * <ul>
     * <li>{@link BitmapLoader#getCacheUsage()} determines, if a cache is required.
     * <li>{@link BitmapLoader#onPrepareCache(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction)} a hook
     * to prepare the cache, called only if a cache is available.</li>
     * <li>{@link BitmapLoader#onLoad(BitmapLookAndFeel, DataSourceTransaction, Id, DataSourceTransaction, Path)} a hook
     * to load the data from the handed datasource, decode, and optionally use the cache, if present.</li>
     * </ul>
     *
     * @return the result, never null.
     */
    public AdvancedBitmapResult execute(DataSourcePool ds, Id estimatedUsageId, BitmapLoader loader) {
        // The data source is resolved per id through the pool. An unresolvable id fails with
        // ResourceNotFound without calling the loader.
        DataSource dataSrc = ds.getDataSource(estimatedUsageId).asNullable();
        if (dataSrc == null) {
            return AdvancedBitmapResult.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "datasource not resolvable").setFailedId(estimatedUsageId));
        }

        Optional<DataSource> ls = ds.getCache();
        DataSource cacheDS = ls.asNullable();


        // The default branch is only reached if CacheUsage gains a constant not handled here.
        switch (loader.getCacheUsage()) {
            case Ignored:
                break;
            // With Required, a missing cache fails before any transaction is opened. With Ignored,
            // onLoad receives null for both cache arguments.
            case Required:
                if (cacheDS == null) {
                    return AdvancedBitmapResult.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "cache required for " + loader).setFailedId(estimatedUsageId));
                }
                break;
            default:
                throw new Panic();
        }

        // The cache transaction is opened inside the source transaction, so both are open during
        // onPrepareCache and onLoad.
        Result<AdvancedBitmapResult, DSErr> result = DS.executeTransaction(dataSrc, DataSource.IsolationLevel.Default, txSrc -> {
            if (cacheDS != null) {
                return DS.executeTransaction(cacheDS, DataSource.IsolationLevel.Default, txCache -> {
                    try {
                        Path cachePath = loader.onPrepareCache(this, txSrc, estimatedUsageId, txCache);
                        AdvancedBitmapResult onLoadRes = loader.onLoad(this, txSrc, estimatedUsageId, txCache, cachePath);
                        return Result.ok(onLoadRes);
                    } catch (PreparationFailedException e) {
                        // A preparation failure is returned as a successful transaction result
                        // carrying a failed state. onLoad is then skipped, and the transactions do
                        // not see an error.
                        return Result.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, new AsyncErr(AsyncErr.AsyncErrType.Failed, e))));
                    }
                });
            } else {
                AdvancedBitmapResult res = loader.onLoad(this, txSrc, estimatedUsageId, null, null);
                return Result.ok(res);
            }
        });

        if (result.hasErr()) {
            // Only errors from the transactions themselves reach here. Loader failures are already
            // inside the result.
            return AdvancedBitmapResult.failed(result.getErr());
        }
        return result.get();
    }

    /**
     * Same principle as {@link #execute(DataSourcePool, Id, BitmapLoader)} but does so asynchronously.
     */
    public TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(DataSourcePool ds, Id estimatedUsageId, BitmapLoader loader) {
        return asyncExecute(ds, estimatedUsageId,sPreflightDecode, Exec.inLowPriority(), Exec.inBackground(), loader);
    }


    /**
     * Tries to decode a thumbnail from the cache, so this should be really fast.
     * Returns null, if no cache is available or the thumbnail was not decoded successfully.
     *
     * @return null or a valid bitmap.
     */
    public @Nullable AdvancedBitmapResult decodeThumbnail(DataSourcePool ds, Id estimatedUsageId){
        Optional<DataSource> ls = ds.getCache();
        DataSource cacheDS = ls.asNullable();
        if (cacheDS == null) {
            return null;
        }

        // The thumbnail path depends on the options hash, so it only finds entries written with
        // identical options and rasterizer class.
        Path thumbFile = DataSourceCache.getCachePath(estimatedUsageId, getOptionsHash());
        ImageDecoderOptions cacheDecoderOpts = ImageDecoderOptions.simple();
        Result<Result<IBitmap, IOErr>, DSErr> cacheRes = DS.executeTransaction(cacheDS, DataSource.IsolationLevel.Default, txCache -> {
            Optional<DSPathRead> reader = txCache.getAbstraction(DSPathRead.class);
            // get() assumes the cache transaction provides DSPathRead.
            return reader.get().read(thumbFile, fin -> Result.ok(UtilBitmap.decodeBitmap(getGraphics(), fin, cacheDecoderOpts)));
        });

        // Both the transaction and the decoding must succeed. Any failure yields null, not a
        // failed result.
        if (cacheRes.isOk() && cacheRes.get().isOk()) {
            return AdvancedBitmapResult.ok(cacheRes.get().get());
        }else{
            return null;
        }
    }

    /**
     * Works like {@link #execute(DataSourcePool, Id, BitmapLoader)} but uses three thread pools: the preflight pool
     * runs the task itself, the io bound pool prepares the cache and the cpu bound pool loads the bitmap.
     */
    private TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(DataSourcePool ds, Id estimatedUsageId, Executor preflight, Executor ioBoundPool, Executor cpuBoundPool, BitmapLoader loader) {
        return TaskWithProgress.create(preflight,Float.class, (reporter) -> {
            DataSource dataSrc = ds.getDataSource(estimatedUsageId).asNullable();
            if (dataSrc == null) {
                return Result.ok(AdvancedBitmapResult.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "datasource not resolvable").setFailedId(estimatedUsageId)));
            }

            Optional<DataSource> ls = ds.getCache();
            DataSource cacheDS = ls.asNullable();


            switch (loader.getCacheUsage()) {
                case Ignored:
                    break;
                case Required:
                    if (cacheDS == null) {
                        return Result.ok(AdvancedBitmapResult.failed(new DSErr(DSErr.DSErrType.ResourceNotFound, "cache required for " + loader).setFailedId(estimatedUsageId)));
                    }
                    break;
                default:
                    throw new Panic();
            }

            // Cancellation is checked before any transaction is opened. The error returned here
            // passes straight out of the task instead of being wrapped into an
            // AdvancedBitmapResult.
            if (reporter.isInterrupted()) {
                return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt, new AsyncErr(AsyncErr.AsyncErrType.Interrupted)))));
            }
            Result<AdvancedBitmapResult, DSErr> result = DS.executeTransaction(dataSrc, DataSource.IsolationLevel.Default, txSrc -> {
                if (cacheDS != null) {
                    return DS.executeTransaction(cacheDS, DataSource.IsolationLevel.Default, txCache -> {
                        // prepare the cache on the io bound pool, a missing path is carried as the root path
                        Result<Path, AsyncErr> prepared = Task.create(ioBoundPool, () -> {
                            try {
                                Path cachePath = loader.onPrepareCache(this, txSrc, estimatedUsageId, txCache);
                                if (cachePath == null) {
                                    // Root stands in for null so the path can be carried in a
                                    // Result.
                                    cachePath = Path.getRoot();
                                }
                                return Result.ok(cachePath);
                            } catch (PreparationFailedException e) {
                                return Result.err(new AsyncErr(AsyncErr.AsyncErrType.Failed, e));
                            }
                        }).await();

                        if (prepared.hasErr()) {
                            return Result.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, prepared.getErr())));
                        }
                        // A null path from onPrepareCache travels through the io task as the root
                        // path and is turned back into null here. A loader that really returns the
                        // root path therefore also reaches onLoad with a null cache path.
                        Path path = prepared.get().equals(Path.getRoot()) ? null : prepared.get();

                        // A second cancellation check runs between cache preparation and the
                        // expensive load. Its error leaves the cache transaction, surfaces at the
                        // outer hasErr check and is converted through AdvancedBitmapResult.failed.
                        if (reporter.isInterrupted()) {
                            return Result.err(new DSErr(DSErr.DSErrType.ChannelError, new DSErr.DSChannelErr(DSErr.DSChannelErrType.Io, new IOErr(IOErr.IOErrType.Interrupt, new AsyncErr(AsyncErr.AsyncErrType.Interrupted)))));
                        }

                        // load on the cpu bound pool
                        Result<AdvancedBitmapResult, AsyncErr> loaded = Task.create(cpuBoundPool, () -> {
                            return Result.ok(loader.onLoad(this, txSrc, estimatedUsageId, txCache, path));
                        }).await();

                        if (loaded.hasErr()) {
                            return Result.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, loaded.getErr())));
                        }
                        return Result.ok(loaded.get());
                    });

                } else {
                    Result<AdvancedBitmapResult, AsyncErr> res = Task.create(cpuBoundPool, () -> {
                        AdvancedBitmapResult onLoadRes = loader.onLoad(this, txSrc, estimatedUsageId, null, null);
                        return Result.ok(onLoadRes);
                    }).await();

                    if (res.hasErr()) {
                        return Result.ok(AdvancedBitmapResult.failed(new DecErr(DecErrType.Executor, res.getErr())));
                    } else {
                        return Result.ok(res.get());
                    }
                }

            });

            if (result.hasErr()) {
                return Result.ok(AdvancedBitmapResult.failed(result.getErr()));
            }

            return Result.ok(result.get());
        });
    }


    /**
     * Picks a standard loader from the flags like {@link #execute(DataSourcePool, Id, TaskContext, LoadFlag...)}
     * and calls {@link #asyncExecute(DataSourcePool, Id, BitmapLoader)}.
     *
     * @param ser       unused.
     * @param resValue  the id of the resource to load.
     * @param loadFlags The desired flags used to load.
     */
    @Deprecated
    public TaskWithProgress<AdvancedBitmapResult, Float> asyncExecute(Executor ser, DataSourcePool ds, Id resValue, LoadFlag... loadFlags) {
        Set<LoadFlag> set = convertFlags(loadFlags);
        if (set.contains(LoadFlag.Offline)) {
            return asyncExecute(ds, resValue, StandardBitmapLoader.OFFLINE);
        } else if (set.contains(LoadFlag.NotSloppy)) {
            return asyncExecute(ds, resValue, StandardBitmapLoader.EXACT);
        }
        return asyncExecute(ds, resValue, StandardBitmapLoader.SLOPPY);
    }

    /**
     * Runs {@link #execute(DataSource, Id, boolean, boolean, TaskContext)} on the given executor.
     *
     * @param executor         A non-UI thread executor which runs the task.
     * @param dataSrc          A data source to get the requested resource from.
     * @param resValue         The id of the requested resource.
     * @param useEstimation    unused.
     * @param offlineMustExist unused.
     */
    @Deprecated
    public TaskWithProgress<Result<IBitmap, DecErr>, Float> asyncExecute(Executor executor, DataSource dataSrc, Id resValue, boolean useEstimation, boolean offlineMustExist) {
        // The task context of the executor is passed through, but the called execute does not read
        // it.
        return TaskWithProgress.create(executor,Float.class, (taskContext) -> {
            Result<IBitmap, DecErr> res = execute(dataSrc, resValue, useEstimation, offlineMustExist, taskContext);
            return Result.ok(res);
        });
    }


    @Deprecated
    private Set<LoadFlag> convertFlags(LoadFlag[] loadFlags) {
        // The TreeSet drops duplicate flags.
        Set<LoadFlag> set = new TreeSet<>();
        for (LoadFlag flag : loadFlags) {
            set.add(flag);
        }
        return set;
    }

    /**
     * Creates a hash from the rasterizer class name and the values returned by all getters of {@link #mOptions}.
     * The hash is calculated once and then cached.
     *
     * @return The hash representing the options and configuration of the L&F algorithm.
     */
    public String getOptionsHash() {
        // The hash is computed once on first use. Later changes to the values returned by mOptions
        // are not reflected.
        if (mDescriptor == null) {
            HashCalculator h = Objects.getHashCalculator();

            Method[] methods = mOptions.getClass().getMethods();
            // getMethods() returns methods in no defined order, so they are sorted by name to feed
            // the hash in a stable order. Otherwise the same options could produce different
            // hashes and therefore different cache paths.
            Arrays.sort(methods, (o1, o2) -> {
                return o1.getName().compareTo(o2.getName());
            });

            // a different rasterizer must produce a different hash
            h.update(mRasterizer.getClass().getName());

            for (Method m : methods) {
                // Only methods starting with "get" or "is" and without type parameters contribute.
                // Everything else is logged and skipped. This includes the inherited getClass,
                // which is kept because it starts with "get".
                if (m.getTypeParameters().length > 0 || (!m.getName().startsWith("get") && !m.getName().startsWith("is"))) {
                    LoggerFactory.getLogger(getClass()).warn("this method is not a getter: {}", m);
                    continue;
                }

                try {
                    Object res = m.invoke(mOptions);
                    // A getter returning null adds nothing to the hash, so null and an absent
                    // getter give the same hash.
                    if (res == null) {
                        continue;
                    }

                    // Values of other types are only printed and do not change the hash. Two
                    // options differing only in such a value share a cache path.
                    Lang.match(res,
                            Lang.unmatched_(val -> Lang.println("unkown type, this value is invariant {}", val)),
                            Lang.is_(Integer.class, val -> h.update(val)),
                            Lang.is_(Float.class, val -> h.update(val)),
                            Lang.is_(Double.class, val -> h.update(val)),
                            Lang.is_(Long.class, val -> h.update(val)),
                            Lang.is_(Boolean.class, val -> h.update(val)),
                            Lang.is_(String.class, val -> h.update(val)),
                            Lang.is_(Hashable.class, val -> h.update(val))
                    );


                } catch (IllegalAccessException e) {
                    throw new Panic(e);
                } catch (InvocationTargetException e) {
                    throw new Panic(e);
                }
            }

            // The version returned by getVersion is one of the hashed getters, so raising it moves
            // all cache paths derived from this hash.
            mDescriptor = h.getHash();
        }
        return mDescriptor;
    }

    @Deprecated
    public enum LoadFlag {
        /**
         * Selects {@link StandardBitmapLoader#OFFLINE}.
         */
        Offline,

        UseSizeEstimation,

        /**
         * Selects {@link StandardBitmapLoader#EXACT}, unless {@link #Offline} is set.
         */
        NotSloppy,

        OptimizeLocalDataSource,

        WriteCachePreview128,

        WriteCacheLnF,

        WriteCacheDTO,
        WriteCacheThumb,
        WriteCacheBlob,

        EstimateTransparency,

        IgnoreTransparency,

        UseThumbnails,

        OptimizeHighLatencyThumbnails,
        OptimizeHighLatencyDTO,

        VerifyRevision,
    }


}
