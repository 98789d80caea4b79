package de.brilaro.lib.ip;

import android.content.Context;
import android.graphics.Bitmap;

import de.brilaro.lib.benchmark.MeasuredData;
import de.brilaro.lib.concurrent.SingleExecutor;
import de.brilaro.lib.graphics.BitmapProvider;
import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.io.nfs.Key;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.thread.ThreadFactoryCustomPri;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This implements a standard implementation raising an easy UI for before and after - common use of an image
 * processor
 */
public class ImageProcessorBAHandler {

    /**
     * IMMEDIATE runs on the caller's thread, SINGLEQUEUE on mExecutor, and FULLQUEUE on the
     * one-thread pool that also loads images.
     */
    public enum IPProcess {
        IMMEDIATE,
        FULLQUEUE,
        SINGLEQUEUE;
    }

    private ImageProcessorHandlerObserver mHandlerListener;
    private ImageProcessor mImageProcessor;
    private ImageWorkerContext mImageProcessorContext;
    private PersistenceConnection mPersistenceConnection;
    private Context mContext;

    private Bitmap mBOriginal;
    private Bitmap mBProcessed;
    private Bitmap mBDoubleProcessed;
    private WDYBitmapBuffer mBufferProcessed;
    private WDYBitmapBuffer mBufferOriginal;
    private WDYBitmapBuffer mBufferDoubleProcessed;

    /**
     * Guards the bitmaps and buffers against being swapped or recycled while a processor runs on
     * them.
     */
    private ReentrantLock mBufferLock = new ReentrantLock();
    private MeasuredData mMeasuredData;

    /**
     * Shall incoming image processor updates invoking a notifyPixelsChanged() method
     */
    private boolean mNotifyPixelChanged = true;

    /**
     * If enabled, the image processor will write into a second buffer and the complete image will be copied (so
     * double as many serialized CPU cycles) to the final target. However - if some double buffering has been made
     * while applying and the application of image processing will be super fast anyway, so that the copy will not
     * produce GUI lags. Otherwise (without double buffering) a list print artifact can occur.
     */
    private boolean mDoubleBuffer = true;

    private SingleExecutor mExecutor;

    private ExecutorService mThreadPool;

    private boolean mDestroyOldProcessor = true;


    public ImageProcessorBAHandler(Context context, PersistenceConnection pConn) {
        mExecutor = new SingleExecutor("ImageProcessorExec", Thread.NORM_PRIORITY);
        // A single thread keeps loading and FULLQUEUE applications in submission order, so
        // settings never run before the load that precedes them.
        mThreadPool = Executors.newFixedThreadPool(1, new ThreadFactoryCustomPri("ImageProcessorQueue", Thread.NORM_PRIORITY));
        mPersistenceConnection = pConn;
        mContext = context;
    }

    public void setSendNotifyPixelChanged(boolean b) {
        mNotifyPixelChanged = b;
    }

    public void setDoubleBuffering(boolean b) {
        mDoubleBuffer = b;
    }

    /**
     * Only one observer can be registered
     *
     * @param l
     */
    public void registerObserver(ImageProcessorHandlerObserver l) {
        mHandlerListener = l;
    }

    /**
     * only one observer possible
     *
     * @param l
     */
    public void unregisterObserver(ImageProcessorHandlerObserver l) {
        // The argument is ignored; whichever observer is registered is cleared.
        mHandlerListener = null;
    }


    private void initImageProcessor(ImageProcessor ip) {
        try {
            // Uses mImageProcessor rather than ip for naming the cache partition; the caller
            // assigns both to the same processor first.
            mImageProcessorContext = ImageWorkerContext.createContext(mContext, mMeasuredData, mImageProcessor, mPersistenceConnection, null);
            ip.onCreate(mImageProcessorContext);
            if (mHandlerListener != null) {
                mHandlerListener.onImageProcessorInit(this, mImageProcessor);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (mHandlerListener != null) {
                mHandlerListener.onError(this, e, ip);
            }
        }
    }

    /**
     * Not implemented; always throws a RuntimeException.
     */
    public void loadImage(Key key, Bitmap bmp) {
        throw new RuntimeException("not yet implemented");
    }


    /**
     * Destroys the current processor with its own context before a new one replaces it.
     */
    private void clean() throws java.io.IOException {
        mBufferLock.lock();
        try {
            if (mImageProcessor != null && mDestroyOldProcessor) {
                mImageProcessor.onDestroy(mImageProcessorContext);
                mImageProcessor = null;
            }
        } finally {
            mBufferLock.unlock();
        }
    }

    /**
     * Load an image with a fast and a regular Provider. The fast preview is loaded first, then the image processor
     * is created and the regular bitmap is loaded.
     *
     * @param file
     * @param ipBuilder
     * @param bitmapProviderFast
     * @param bitmapProviderNormal
     */
    public void loadImage(final File file, final ImageProcessorFileBuilder ipBuilder, final BitmapProvider bitmapProviderFast, final BitmapProvider bitmapProviderNormal) {
        mThreadPool.execute(new Runnable() {

            @Override
            public void run() {

                try {
                    // Runs on the pool thread, so it is ordered after earlier queued applications
                    // of the old processor.
                    clean();
                    Bitmap smallBitmap = bitmapProviderFast.getBitmap(file);
                    // The preview is installed first so the UI can show something before the
                    // processor and the full-size bitmap are ready.
                    setupBeforeAfterBuffer(smallBitmap);
                    if (mHandlerListener != null) {
                        mHandlerListener.onImagePreviewLoaded(ImageProcessorBAHandler.this);
                    }

                    // Each load gets fresh measurement data, created before the processor context
                    // that captures it.
                    mMeasuredData = new MeasuredData("", false);

                    final ImageProcessor ip = ipBuilder.createImageProcessor(file);
                    mBufferLock.lock();
                    try {
                        mImageProcessor = ip;
                        initImageProcessor(ip);
                    } finally {
                        mBufferLock.unlock();
                    }

                    Bitmap largeBitmap = bitmapProviderNormal.getBitmap(file);
                    // Replaces the preview buffers with the full-size bitmap; the preview bitmaps
                    // are recycled inside.
                    setupBeforeAfterBuffer(largeBitmap);
                    if (mHandlerListener != null) {
                        mHandlerListener.onImageLoaded(ImageProcessorBAHandler.this);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    if (mHandlerListener != null) {
                        mHandlerListener.onError(ImageProcessorBAHandler.this, t, mImageProcessor);
                    }
                }

            }
        });
    }

    private void setupBeforeAfterBuffer(Bitmap bmp) {
        if (mHandlerListener != null) {
            // Called before recycling so observers stop drawing the old bitmaps while they are
            // still valid.
            mHandlerListener.onImagesInvalid(this, mBOriginal, mBProcessed);
        }
        mBufferLock.lock();
        try {
            /*
           * If the new bitmap has another size or something, reallocate must be executed
           */
            if (mBOriginal != null) {
                mBOriginal.recycle();
            }
            if (mBProcessed != null) {
                mBProcessed.recycle();
            }

            if (mDoubleBuffer) {
                // The double buffer is reused when size and config match, so switching from
                // preview to full size reallocates it only once.
                if (mBDoubleProcessed == null || mBDoubleProcessed.getWidth() != bmp.getWidth() || mBDoubleProcessed.getHeight() != bmp.getHeight() || mBDoubleProcessed.getConfig() != bmp.getConfig()) {
                    if (mBDoubleProcessed != null) {
                        mBDoubleProcessed.recycle();
                    }
                    mBDoubleProcessed = bmp.copy(bmp.getConfig(), true);
                    mBufferDoubleProcessed = WDYBitmapBuffer.createBitmapBuffer(mBDoubleProcessed);

                }
            }

            // The handler takes ownership of bmp and recycles it on the next setup or on destroy.
            mBOriginal = bmp;
            mBProcessed = bmp.copy(bmp.getConfig(), true);

            mBufferProcessed = WDYBitmapBuffer.createBitmapBuffer(mBProcessed);
            // Buffers are recreated every time because the bitmaps they wrap were just replaced.
            mBufferOriginal = WDYBitmapBuffer.createBitmapBuffer(bmp);
        } finally {
            mBufferLock.unlock();
        }
        if (mHandlerListener != null) {
            mHandlerListener.onImagesValid(this, bmp, mBProcessed);
        }
    }

    public void destroy() {
        /**
         * clean up other threads
         */
        mExecutor.shutdown();
        // Already queued tasks may still run after shutdown and meet the recycled bitmaps below.
        mThreadPool.shutdown();

        /**
         * destroy processor
         */
        try {
            clean();
        } catch (java.io.IOException e) {
            e.printStackTrace();
            Log.e(this.getClass(), e);
        }
        /**
         * clean up myself
         */
        mBufferLock.lock();
        try {
            if (mBOriginal != null) {
                mBOriginal.recycle();
            }
            if (mBProcessed != null) {
                mBProcessed.recycle();
            }
            if (mBDoubleProcessed != null) {
                mBDoubleProcessed.recycle();
            }

            // Nulling the fields makes a later apply fail with a reported error instead of using
            // recycled bitmaps.
            mBOriginal = mBProcessed = null;
            mBufferOriginal = mBufferProcessed = null;
            mBDoubleProcessed = null;
            mBufferDoubleProcessed = null;
        } finally {
            mBufferLock.unlock();
        }
    }

    /**
     * Apply some settings to the image processor.
     *
     * @param clone       should be true if the pointer is from the outside and can be modified elsewhere
     * @param processType how to process the settings - may a queue will save many CPU cycles...
     */
    public void applySettings(ImageWorkerSettings settings, boolean clone, IPProcess processType) {
        // Only checked here; a queued task reads mImageProcessor when it runs, which may be a
        // newer processor by then.
        if (mImageProcessor == null) {
            throw new IllegalStateException("No image processor has been set");
        }

        /**
         * perform cloning before to ensure, that no final values are collected into a delayed segment
         */
        final ImageWorkerSettings procSettings;
        if (clone) {
            // Copied now so later outside changes to the settings object do not reach a queued
            // application.
            procSettings = settings.copy();
        } else {
            procSettings = settings;
        }

        switch (processType) {
            case IMMEDIATE:
                apply(procSettings);
                break;
            case SINGLEQUEUE:
                final ImageWorkerSettings settings1 = procSettings;
                mExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        apply(settings1);
                    }
                });
                break;
            case FULLQUEUE:
                final ImageWorkerSettings settings2 = procSettings;
                mThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        apply(settings2);
                    }
                });
                break;
        }

    }

    private void apply(ImageWorkerSettings settings) {
        try {
            mBufferLock.lock();
            try {
                final WDYBitmapBuffer o = mBufferOriginal;
                // With double buffering the processor writes into a spare buffer and the displayed
                // one is updated by a single copy.
                final WDYBitmapBuffer p = mDoubleBuffer ? mBufferDoubleProcessed : mBufferProcessed;

                runImageProcessor(mImageProcessor, settings, o, p);
                if (mDoubleBuffer) {
                    mBufferProcessed.copyPixelsFromBuffer(p);
                }
                if (mNotifyPixelChanged) {
                    mBufferProcessed.notifyPixelsChanged();
                }

            } finally {
                mBufferLock.unlock();
            }

            if (mHandlerListener != null) {
                // Called outside the lock, so the buffers may already be replaced by a concurrent
                // load.
                mHandlerListener.onImageSettingsApplied(this, mImageProcessor, settings, mBufferOriginal, mBufferProcessed);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            if (mHandlerListener != null) {
                mHandlerListener.onError(this, t, mImageProcessor);
            }
        }
    }

    private void runImageProcessor(ImageProcessor ip, ImageWorkerSettings ipSettings, WDYBitmapBuffer bufferOriginal, WDYBitmapBuffer bufferProcessed) {
        if (ip.needsTargetBufferAsSource()) {
            // For in-place processors the target is first filled with the original, so each run
            // starts from unmodified pixels and results do not accumulate.
            bufferProcessed.copyPixelsFromBuffer(bufferOriginal);
        }
        // The original may be null and is then passed to the processor unlocked.
        if (bufferOriginal != null) {
            bufferOriginal.lockPixels();
        }
        try {
            // Locks are released in reverse order even if the processor throws.
            bufferProcessed.lockPixels();
            try {
                ip.setSettings(ipSettings);
                ip.run(mImageProcessorContext, bufferOriginal, bufferProcessed);
            } finally {
                bufferProcessed.unlockPixels();
            }
        } finally {
            if (bufferOriginal != null) {
                bufferOriginal.unlockPixels();
            }
        }

    }



    public interface ImageProcessorHandlerObserver {
        void onImageProcessorInit(ImageProcessorBAHandler handler, ImageProcessor<?> ip);

        void onImagePreviewLoaded(ImageProcessorBAHandler handler);

        /**
         * Invoked, if the loaded Image is available from file/network/...
         */
        void onImageLoaded(ImageProcessorBAHandler handler);

        /**
         * Invoked, if someone still using images but they gets changed
         */
        void onImagesInvalid(ImageProcessorBAHandler handler, Bitmap original, Bitmap processed);

        /**
         * Invoked, if images changed
         */
        void onImagesValid(ImageProcessorBAHandler handler, Bitmap original, Bitmap processed);


        /**
         * Invoked, when the image processing has been applied to the processed image buffer.
         *
         * @param original  access to the original buffer - for your own processing only reading allowed
         * @param processed read/write access to the target where the processor has worked
         */
        void onImageSettingsApplied(ImageProcessorBAHandler handler, ImageProcessor<?> ip, ImageWorkerSettings ipSettings, WDYBitmapBuffer original, WDYBitmapBuffer processed);

        /**
         * Sometimes something goes wrong.
         *
         * @param handler
         * @param t
         */
        void onError(ImageProcessorBAHandler handler, Throwable t, ImageProcessor<?> ip);
    }


}
