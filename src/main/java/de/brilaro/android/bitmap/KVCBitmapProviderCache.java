/*
 * Produces bitmaps asynchronously for a provider and a data object, caching each generated bitmap
 * in a key-value store keyed by object URI, provider class, modification time and provider
 * version. A request first runs a cache lookup on one pool; on a miss it picks the best source the
 * object offers, an already-cached thumbnail or local file goes straight to the decode pool, while
 * a missing thumbnail or local file first passes through one of two download pools. The decode
 * step checks the cache again, decodes the file through the provider, compresses the bitmap and
 * writes it back with its size. Every stage completes the caller's future itself, forwards task
 * failures to it, and cancels its own task when the caller's future is cancelled.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.brilaro.android.core.api.API;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.vfs.AbstractionCachedLocalFile;
import de.brilaro.vfs.AbstractionThumbnail;
import de.brilaro.vfs.OperationLocalFile;
import de.brilaro.vfs.OperationMeta;
import de.brilaro.vfs.VirtualDataObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

public class KVCBitmapProviderCache implements BitmapProviderCache {
    private String mAlias;
    private ListeningExecutorService mGeneratePool;
    private ListeningExecutorService mCachePool;
    private BitmapPool mBitmapPool;
    private ListeningExecutorService mDownloadPool;
    private ListeningExecutorService mDownloadThumbPool;

    /**
     * Static and read only in the constructor, so changing it later does not affect caches already
     * built.
     */
    private static String GLOBAL_CACHE_ALIAS = null;

    /**
     * Sets the alias used by caches which are created without an alias of their own. See
     * {@link de.brilaro.jkvc.SessionManager#createSession(String)}.
     *
     * @param alias use null to disable
     */
    public static void setGlobalCacheAlias(String alias) {
        GLOBAL_CACHE_ALIAS = alias;
    }

    /**
     * @return the global KVC alias. May return null..
     */
    public static String getGlobalCacheAlias() {
        return GLOBAL_CACHE_ALIAS;
    }

    /**
     * @return true, if a call of {@link #setGlobalCacheAlias(String)} has been made previously (with a none-null param)
     */
    public static boolean hasGlobalCacheAlias() {
        return GLOBAL_CACHE_ALIAS != null;
    }

    /**
     * Create the Bitmap provider cache, using the KVC as backend. You can pass null for 'alias', which will then use
     * {@link #getGlobalCacheAlias()}. Twice the given number of threads is used for cache lookups, the given number
     * of threads is used to decode images.
     *
     * @param alias         the KVC session alias
     * @param numMallocThrs the decoder threads
     */
    public KVCBitmapProviderCache(String alias, int numMallocThrs) {
        // For example, numMallocThrs 2 gives 4 lookup threads and 2 decode threads at priority 5;
        // with 1 the single decode thread runs at Thread.MIN_PRIORITY.
        mAlias = alias == null ? GLOBAL_CACHE_ALIAS : alias;
        mCachePool = createService(numMallocThrs * 2, "KVCBitmapProviderCache", 5);
        // Plain file downloads run one at a time, while thumbnail downloads get 16 threads.
        mDownloadPool = createService(1, "KVCBitmapProviderDownloaders", 5);
        mDownloadThumbPool = createService(16, "KVCBitmapProviderDownloadersThumb", 5);
        mGeneratePool = createService(numMallocThrs, "KVCBitmapProviderGen", numMallocThrs > 1 ? 5 : Thread.MIN_PRIORITY);
        mBitmapPool = BitmapPoolFactory.createPool();
    }

    private ListeningExecutorService createService(int numParallelExecutions, String poolname, int priority) {
        // Each pool has a fixed number of threads and a queue of at most 1024 tasks; with the
        // executor's default policy a further submit throws RejectedExecutionException, which
        // getBitmap passes to its caller and a later stage turns into a failed future.
        return MoreExecutors.listeningDecorator(
                new ThreadPoolExecutor(numParallelExecutions, numParallelExecutions, 0l, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(1024), new NamedThreadFactory(poolname, priority, true)));
    }

    @Override
    public ListenableFuture<Bitmap> getBitmap(final BitmapProvider provider, final VirtualDataObject image) {
        // Returns at once; the future is completed later by whichever stage finishes the work.
        final SettableFuture<Bitmap> future = SettableFuture.create();
        loadFromCache(future, provider, image);
        return future;
    }

    private void loadFromCache(final SettableFuture<Bitmap> undeterminedFuture, final BitmapProvider provider,
                               final VirtualDataObject image) {
        final String key = createKey(image, provider);
        final ListenableFuture future = mCachePool.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Each task opens its own session and closes it in finally, whether the lookup
                // hits, hands off work, or throws.
                Session session = SessionManager.createSession(mAlias);
                try {
                    Bitmap b = loadBitmapFromCache(key, session);
                    if (b != null) {
                        undeterminedFuture.set(b);
                        return null;
                    }

                    /*
                     * missing thumbnail, check what we have: check for thumbnail, check for localfile etc..
                     */
                    if (image.hasAbstraction(AbstractionThumbnail.class)) {
                        int maxQSize = provider.getLongestQuadraticSize();
                        AbstractionThumbnail abstractionThumb = image.getAbstraction(AbstractionThumbnail.class);
                        if (abstractionThumb.hasThumbnailInCache(maxQSize)) {
                            File thumb = abstractionThumb.getThumbnailAsFile(maxQSize);
                            // generate and download only submit new tasks, so this task returns
                            // right after handing off and the bitmap arrives later from the next
                            // stage.
                            KVCBitmapProviderCache.this.generate(undeterminedFuture, provider, image, thumb);
                        } else {
                            KVCBitmapProviderCache.this.download(undeterminedFuture, provider, image, maxQSize,
                                    true);
                        }
                    } else if (image.hasAbstraction(AbstractionCachedLocalFile.class)) {
                        AbstractionCachedLocalFile a = image.getAbstraction(AbstractionCachedLocalFile.class);
                        if (a.isLocalFileAvailable()) {
                            File bigFile = a.getFile();
                            KVCBitmapProviderCache.this.generate(undeterminedFuture, provider, image, bigFile);
                        } else {
                            // -1 as the size is passed along but only the thumbnail branch of
                            // download uses it.
                            KVCBitmapProviderCache.this.download(undeterminedFuture, provider, image, -1, false);
                        }
                    } else if (image.hasAbstraction(OperationLocalFile.class)) {
                        File bigFile = image.getAbstraction(OperationLocalFile.class).getFile();
                        KVCBitmapProviderCache.this.generate(undeterminedFuture, provider, image, bigFile);
                    } else {
                        throw new RuntimeException("VDO does not support file access");
                    }
                } finally {
                    session.close();
                }

                return null;
            }
        });

        // This cancels only the lookup task; generate and download register their own callbacks
        // for the tasks they start.
        undeterminedFuture.addFutureCancelledCallback(new SettableFuture.FutureCancelledCallback() {
            @Override
            public void onFutureCancelled(boolean mayInterruptIfRunning) {
                future.cancel(mayInterruptIfRunning);
            }
        });

        future.addCallback(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                /*
                the result is set by the task itself
                 */
            }

            @Override
            public void onFailure(Throwable t) {
                undeterminedFuture.setException(t);
            }
        });
    }

    private void download(final SettableFuture<Bitmap> undeterminedFuture, final BitmapProvider provider,
                          final VirtualDataObject image, final int maxQSize, final boolean hasAbstractionThumbnail) {
        // The thumbnail flag selects both the pool and the branch taken inside the task.
        ListeningExecutorService service = hasAbstractionThumbnail ? mDownloadThumbPool : mDownloadPool;
        final ListenableFuture future = service.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (hasAbstractionThumbnail) {
                    long ms = System.currentTimeMillis();
                    AbstractionThumbnail abstractionThumb = image.getAbstraction(AbstractionThumbnail.class);
                    // Fetching the thumbnail file may block for the download, which is why this
                    // runs on a download pool and its time is logged.
                    File thumb = abstractionThumb.getThumbnailAsFile(maxQSize);
                    ms = System.currentTimeMillis() - ms;
                    LoggerFactory.getLogger(getClass()).debug("accessing thumbnail needed {}ms", ms);
                    KVCBitmapProviderCache.this.generate(undeterminedFuture, provider, image, thumb);
                } else if (image.hasAbstraction(AbstractionCachedLocalFile.class)) {
                    AbstractionCachedLocalFile abstractionLocalFile = image.getAbstraction(
                            AbstractionCachedLocalFile.class);
                    File bigFile = abstractionLocalFile.getFile();
                    KVCBitmapProviderCache.this.generate(undeterminedFuture, provider, image, bigFile);
                } else {
                    LoggerFactory.getLogger(getClass()).warn("unsupported featureset " + image);
                }
                return null;
            }
        });

        undeterminedFuture.addFutureCancelledCallback(new SettableFuture.FutureCancelledCallback() {
            @Override
            public void onFutureCancelled(boolean mayInterruptIfRunning) {
                future.cancel(mayInterruptIfRunning);
            }
        });

        future.addCallback(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                /*
                the result is set by the task itself
                 */
            }

            @Override
            public void onFailure(Throwable t) {
                undeterminedFuture.setException(t);
            }
        });
    }

    private void generate(final SettableFuture<Bitmap> undeterminedFuture, final BitmapProvider provider,
                          final VirtualDataObject image, final File ins) {
        final String key = createKey(image, provider);
        final ListenableFuture future = mGeneratePool.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Session session = SessionManager.createSession(mAlias);
                try {
                    // Looks the key up again because another request for the same key may have
                    // stored the bitmap since this request's first lookup.
                    Bitmap b = loadBitmapFromCache(key, session);
                    if (b == null) {
                        b = generateBitmap(key, session, provider, ins);
                    }
                    if (b != null) {
                        undeterminedFuture.set(b);
                    } else {
                        // A provider that returns null makes the task throw, which reaches the
                        // caller as a failed future through onFailure.
                        throw new RuntimeException(
                                "not able to load/decode image for " + image.getURI() + " represented by " + ins);
                    }
                } finally {
                    session.close();
                }
                return null;
            }
        });

        undeterminedFuture.addFutureCancelledCallback(new SettableFuture.FutureCancelledCallback() {
            @Override
            public void onFutureCancelled(boolean mayInterruptIfRunning) {
                future.cancel(mayInterruptIfRunning);
            }
        });

        future.addCallback(new FutureCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
        /*
        the result is set by the task itself
         */
            }

            @Override
            public void onFailure(Throwable t) {
                undeterminedFuture.setException(t);
            }
        });
    }

    private Bitmap loadBitmapFromCache(final String key, Session session) throws Exception {
        Result r = session.get(key);
        if (r != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Full resolution with density scaling turned off, so the decoded bitmap keeps the
            // stored width and height.
            opts.inSampleSize = 1;
            opts.inScaled = false;
            opts.inScreenDensity = 0;
            opts.inDensity = 0;
            if (API.getSdkVersion() >= 11) {
                // let the decoder reuse a pooled bitmap of the cached size
                opts.inMutable = true;
                // These are the sizes that generateBitmap stored with the entry, letting the pool
                // hand out a bitmap of matching dimensions to decode into.
                int w = r.getInteger("width");
                int h = r.getInteger("height");
                opts.inBitmap = getBitmapPool().borrowBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            Bitmap tmpCacheBitmap = BitmapFactory.decodeStream(r.getBinaryStream("thumb"), null, opts);

            /*
             * callers need a mutable bitmap, so fall back to a mutable copy if the decoder returned an immutable one
             */
            if (!tmpCacheBitmap.isMutable()) {
                Bitmap mutBmp = tmpCacheBitmap.copy(Bitmap.Config.ARGB_8888, true);
                tmpCacheBitmap.recycle();
                LoggerFactory.getLogger(getClass()).warn("bitmapfactory returned immutable bitmap");
                tmpCacheBitmap = mutBmp;
            }

            return tmpCacheBitmap;
        } else {
            LoggerFactory.getLogger(getClass()).debug("no thumb for '{}'", key);
        }
        return null;
    }

    private Bitmap generateBitmap(final String key, Session session, BitmapProvider provider, File ins)
            throws Exception {
        // The provider decodes the file with access to the shared bitmap pool; a null result makes
        // the following compress call throw.
        Bitmap b = provider.getBitmap(mBitmapPool, ins);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Transparent bitmaps are stored as PNG to keep alpha, others as JPEG at quality 80;
        // Android ignores the quality value for PNG.
        b.compress(hasTransparency(b) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, buf);
        Entry e = new Entry();
        // Limited to getSize() so only the bytes actually written are stored.
        ByteArrayInputStream bbuf = new ByteArrayInputStream(buf.getBackingBuffer(), 0, buf.getSize());
        e.setBinaryStream("thumb", bbuf);
        e.setInt("width", b.getWidth());
        e.setInt("height", b.getHeight());
        // Width and height are saved beside the image data for loadBitmapFromCache to borrow a
        // reusable bitmap before decoding.
        session.put(key, e);
        LoggerFactory.getLogger(getClass()).debug("thumb has been written '{}'", key);
        return b;
    }

    private boolean hasTransparency(Bitmap b) {
        // TODO maybe we do this better by hand with the bitmap?
        if (SkiaBitmap.LIB_AVAIL) {
            SkiaBitmap bmp = new SkiaBitmap(b);
            return bmp.containsTransparentPixel();
        }
        // Without the native library every bitmap counts as transparent, so everything is stored
        // as PNG.
        return true;
    }

    private String createKey(VirtualDataObject image, BitmapProvider provider) {
        // Parts are joined without separators, e.g. URI "file:/a.jpg", provider "p.Thumbs",
        // modification time 12345 and version 3 give "file:/a.jpgp.Thumbs123453"; a new
        // modification time or provider version yields a different key and thus a fresh entry.
        StringBuilder sb = new StringBuilder();
        sb.append(image.getURI().toString());
        sb.append(provider.getClass().getName());
        if (image.hasAbstraction(OperationMeta.class)) {
            sb.append(image.getAbstraction(OperationMeta.class).getLastModified());
        }
        sb.append(provider.getVersion());
        return sb.toString();
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts running tasks and drops queued ones before the bitmap pool is
        // destroyed.
        mGeneratePool.shutdownNow();
        mDownloadPool.shutdownNow();
        mCachePool.shutdownNow();
        mDownloadThumbPool.shutdownNow();
        mBitmapPool.destroy();
    }

    @Override
    public BitmapPool getBitmapPool() {
        // Also used by loadBitmapFromCache to supply reusable bitmaps for decoding.
        return mBitmapPool;
    }
}
