/*
 * Stores burst camera frames in a native in-memory cache whose capacity is sized from free memory
 * at construction, and later encodes every cached frame to files on a thread pool. Frames enter
 * through offer, and the cache reports each stored frame back through onCached, which keeps a
 * frame-rate estimate. mSaveLock ties the phases together: offers, the whole save task and destroy
 * each hold it, so frames are neither added nor torn down while saving. After destroy the cache
 * field is null and a save task started then returns null.
 */
package de.brilaro.athentech.perfectlyclear.camera;

import android.graphics.ImageFormat;
import android.os.Debug;
import android.os.SystemClock;

import de.brilaro.android.bitmap.BitmapNative;
import de.brilaro.android.camera.CameraHALFactory;
import de.brilaro.android.camera.IBurstImageCache;
import de.brilaro.android.camera.IBurstImageEncoder;
import de.brilaro.android.camera.NativeInMemoryCacheWithBufferList;
import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.core.concurrent.FutureProgress;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.files.FileProvider;
import de.brilaro.core.log.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class BurstImageProcessor implements IBurstImageCache.BurstImageCacheCallback {
    private IBurstImageCache mImageCache;
    private float mFPS;
    private int mImageSize;
    private int mWidth;
    private int mHeight;
    private int mImageFormat;
    private long mFPSLastTime;
    private ReentrantLock mSaveLock = new ReentrantLock();

    public BurstImageProcessor(
            int pWidth,
            int pHeight,
            int pImageFormat) {
        int format = pImageFormat;
        int bpp = ImageFormat.getBitsPerPixel(format);

        mImageFormat = pImageFormat;
        // Bytes per frame, e.g. 1920 x 1080 at 12 bits per pixel gives 1920*1080*12/8 = 3,110,400.
        final int imageSize = pWidth * pHeight * bpp / 8;
        final Debug.MemoryInfo mi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(mi);

        // maxMemory is the VM heap limit and getTotalPss is in KiB, hence the 1024; e.g. a 512 MiB
        // limit with 200 MiB PSS leaves 312 MiB, whose 80% holds about 84 frames of 3,110,400
        // bytes.
        long devFreeMem = Runtime.getRuntime().maxMemory() - mi.getTotalPss() * 1024L;
        Log.w(getClass(), "total device mem is " + Runtime.getRuntime().maxMemory()
                + ", free mem is " + devFreeMem + " will use " + (int) (devFreeMem * 0.8f)
                + " for burst cache, can hold "
                + (int) (devFreeMem * 0.8f / imageSize) + " images");
        // The float-to-int cast clamps at Integer.MAX_VALUE when 80% of the free memory exceeds
        // it.
        mImageCache = new NativeInMemoryCacheWithBufferList(imageSize, (int) (devFreeMem * .8f));
        mWidth = pWidth;
        mHeight = pHeight;
        mImageSize = imageSize;
        // From here on the cache calls back into onCached, onDiscarded and onBufferEndReached.
        mImageCache.registerCallback(this);
    }

    public int getImageSize() {
        return mImageSize;
    }

    public int getImageFormat() {
        return mImageFormat;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float getFPS() {
        return mFPS;
    }

    /**
     * Holds mSaveLock, so an offer made while saveImages runs blocks until the save task finishes.
     */
    public int offer(byte[] image, IBurstImageCache.ExtraImageInfo info) {
        mSaveLock.lock();
        try {
            return mImageCache.offerImage(image, info);
        } finally {
            mSaveLock.unlock();
        }

    }

    public int offer(ByteBuffer imageBuffer, IBurstImageCache.ExtraImageInfo info) {
        mSaveLock.lock();
        try {
            return mImageCache.offerImage(imageBuffer, info);
        } finally {
            mSaveLock.unlock();
        }
    }

    public IBurstImageCache getImageCache() {
        return mImageCache;
    }

    public ListenableProgressFuture<FutureProgress, List<File>> saveImages(
            final FileProvider<Integer> fileProvider,
            final IBurstImageEncoder encoder) {
        // Set on the calling thread before the task is queued, so the mode is in place before any
        // frame is read.
        mImageCache.setBufferMode(2);
        return GCD.submit("burp_saveimages",
                new ProgressCallable<FutureProgress, List<File>>() {

                    @Deprecated
                    private ThreadLocal<byte[]> mThreadLocalBuffer = new ThreadLocal<byte[]>();
                    private int mNo = 0;

                    @Override
                    public List<File> call() throws Exception {
                        // Held for the whole task, including waiting on the pool, which blocks
                        // offer and destroy until saving ends.
                        mSaveLock.lock();
                        try {
                            if (mImageCache == null) {
                                return null;
                            }
                            final FutureProgress fp = new FutureProgress();
                            final List<Integer> images = mImageCache.getCachedImages();
                            final List<File> savedFiles = Collections
                                    .synchronizedList(
                                            new ArrayList<File>(images.size()));
                            // One pool per save run, sized by UtilsSystem.PROCESSORS; frames are
                            // encoded in parallel.
                            ExecutorService executor = Executors.newFixedThreadPool(
                                    UtilsSystem.PROCESSORS,
                                    new NamedThreadFactory("BurstImageProcessor_encode",
                                            Thread.NORM_PRIORITY));
                            try {
                                fp.setMax(images.size());
                                // Each cached id becomes its own task; the returned Future is
                                // discarded, so an exception from save stays in it and that frame
                                // is neither counted nor added.
                                for (final int id : images) {
                                    executor.submit(new Callable<Void>() {
                                        @Override
                                        public Void call() throws Exception {
                                            File file = save(id);
                                            incNo();
                                            // Fraction of frames done, e.g. the 4th of 10 to
                                            // finish reports 0.4.
                                            FutureProgress prog = fp
                                                    .setProgress((float) mNo / images.size());
                                            publishProgress(prog);
                                            if (file != null) {
                                                savedFiles.add(file);
                                            }
                                            return null;
                                        }
                                    });
                                }
                            } finally {
                                // In finally so the pool is shut down even if submitting fails;
                                // waiting here keeps the lock until all tasks end or the wait
                                // expires.
                                executor.shutdown();
                                executor.awaitTermination(10, TimeUnit.HOURS);
                            }
                            {
                                // Always ends at 1, also for an empty cache, where no task runs
                                // and an empty list is returned.
                                FutureProgress progress = fp.setProgress(1);
                                publishProgress(progress);
                            }
                            // Files are in finishing order, not in id order.
                            return savedFiles;
                        } finally {
                            mSaveLock.unlock();
                        }
                    }

                    // Synchronized because several pool threads finish frames at once.
                    private synchronized void incNo() {
                        mNo++;

                    }

                    private File save(int id) throws Exception {
                        BitmapNative.ManagedByteBuffer bb = mImageCache.getCachedImage(id);
                        IBurstImageCache.ExtraImageInfo info = mImageCache.getExtraImageInfo(id);
                        // The encoder receives the processor's frame dimensions through the info
                        // object.
                        info.setWidth(mWidth);
                        info.setHeight(mHeight);
                        File f;
                        // For HAL3 and HAL31 the native buffer goes to the encoder directly;
                        // otherwise the frame is first copied into a Java byte array.
                        if (CameraHALFactory.getInstance().getHALVersion() == CameraHALFactory.HALVersion.HAL3 || CameraHALFactory.getInstance().getHALVersion() == CameraHALFactory.HALVersion.HAL31) {
                            Log.d(BurstImageProcessor.class, "RIGHT");
                            f = fileProvider.provideFile(id);
                            encoder.encodeImage(info, mImageFormat, bb.getByteBuffer(), f);
                        } else {
                            Log.d(BurstImageProcessor.class, "WRONG");
                            if (bb != null) {
                                // One array per pool thread, reused across frames and reallocated
                                // only when its length differs from mImageSize.
                                byte[] buf = mThreadLocalBuffer.get();
                                if (buf == null || buf.length != mImageSize) {
                                    buf = new byte[mImageSize];
                                    mThreadLocalBuffer.set(buf);
                                }

                                // Copies exactly mImageSize bytes from the start of the native
                                // buffer.
                                BitmapNative.getRuntime().copy(bb.getByteBuffer(), 0, buf, 0, buf.length);
                                f = fileProvider.provideFile(id);
                                encoder.encodeImage(info, mImageFormat, buf, f);
                            } else {
                                return null;
                            }
                        }
                        Log.d(getClass(), "saved (" + id + ") successfully to " + f);
                        // When the future is cancelled the file is already written but is left out
                        // of the result.
                        if (isCancelled()) {
                            return null;
                        }
                        return f;

                    }
                });

    }

    /**
     * Takes mSaveLock, so it waits for a running save task before freeing the cache.
     */
    public void destroy() {
        mSaveLock.lock();
        try {
            Log.w(getClass(), "destroy");
            if (mImageCache != null) {
                mImageCache.destroy();
                mImageCache = null;
            }
        } finally {
            mSaveLock.unlock();
        }
    }

    @Override
    public void onCached(int id) {
        final long time = SystemClock.elapsedRealtime();
        // The first cached frame has no earlier time and reports 0; otherwise FPS is the inverse
        // of the gap, e.g. 50 ms gives 1/0.05 = 20, and two frames in the same millisecond give
        // Infinity.
        if (mFPSLastTime == 0) {
            mFPS = 0f;
        } else {
            final float sec = (time - mFPSLastTime) / 1000f;
            mFPS = 1f / sec;
        }
        mFPSLastTime = time;
    }

    @Override
    public void onDiscarded(int id) {
    }

    @Override
    public void onBufferEndReached(int id) {
    }
}
