/*
 * Runs image processors over a queue of image files on a fixed pool of worker threads and reports
 * each job's start, preview, success, failure and overall progress to observers on the main
 * thread. process submits one BatchWorker per BatchItem. The worker estimates memory, asks the
 * builder for a processor and its settings, and picks a target file name. It then decodes,
 * processes and encodes the image fully in memory, through memory-mapped temporary raw files, or
 * at a reduced scale. An out-of-memory error on the in-memory path resubmits the same item as a
 * low-memory job without counting it twice. The temp-file, target-name and finished-job counters
 * are shared by all workers and are changed only in synchronized methods.
 */
package de.brilaro.lib.ip;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.lib.benchmark.MeasuredData;
import de.brilaro.lib.collections.EachClosure;
import de.brilaro.lib.collections.WeakLinkedList;
import de.brilaro.lib.graphics.BitmapScaleOptions;
import de.brilaro.lib.graphics.BitmapSize;
import de.brilaro.lib.graphics.Size;
import de.brilaro.lib.graphics.WDYBitmapBuffer;
import de.brilaro.lib.graphics.WDYBitmapFactory;
import de.brilaro.lib.graphics.WDYBitmapFactoryProvider;
import de.brilaro.lib.io.nfs.PersistenceConnection;
import de.brilaro.lib.utils.FileUtils;
import de.brilaro.lib.utils.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Reads data from a queue and executes depending on the given BatchHandlerOptions the processor.
 * You need to manage the ImageProcessorFileSettingsBuilder and especially the source and target image files and threads.
 * Files will be scanned by the MediaScannerConnection, if this is enabled.
 * Worker threads are implemented by a fixed size thread pool executor.
 * Processors will be created by the ImageProcessorFileSettingsBuilder and will be executed synchronously in the same worker thread.
 * Thus you should implement your ImageProcessorFileSettingsBuilder in a thread safe mode.
 * Result target files are stored either in the same directory as the source images or in a custom folder configured by the options.
 * Observers are always invoked on the Activity Main Thread/UI Thread.
 * If a processor implements the needsTargetBufferAsSource method and returns true (e.g. because it needs less memory and has not to create a new buffer),
 * then you will have to ensure, that your access to the ImageProcessorFileSettingsBuilder and your temporary source buffer ensures thread safety.
 */
public class ImageProcessorBatchHandler {
    /**
     * Keys under which each job records its timings, flags, pixel sizes, status and output path in
     * its own MeasuredData.
     */
    public static final String MEASURE_JOB_IMAGE_SAVE = "batch_job_image_save_ms";

    public static final String MEASURE_JOB_IMAGE_LOAD = "batch_job_image_load_ms";

    public static final String MEASURE_JOB_TOTAL = "batch_job_total_ms";

    public static final String MEASURE_JOB_LOW_MEMORY =
            "batch_job_image_lowmem_flag";

    public static final String MEASURE_JOB_SUCCESS =
            "batch_job_success_flag";

    public static final String MEASURE_JOB_STATUS =
            "batch_job_image_status_flag";

    public static final String MEASURE_JOB_HEIGHT =
            "batch_job_height_px";

    public static final String MEASURE_JOB_WIDTH =
            "batch_job_width_px";

    public static final String MEASURE_JOB_ORIGINAL_HEIGHT =
            "batch_job_original_height_px";

    public static final String MEASURE_JOB_ORIGINAL_WIDTH =
            "batch_job_original_width_px";

    public static final String MEASURE_JOB_OUTPUT =
            "batch_job_output_fname";

    /**
     * Observers are called only from Runnables posted through mHandler, which is bound to the main
     * looper, so every callback runs on the main thread.
     */
    private WeakLinkedList<ImageProcessorBatchObserver> mObservers = new WeakLinkedList<ImageProcessorBatchObserver>();
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private File mTmpFolder;
    private ExecutorService mThreadPool;
    private Context mContext;
    private ImageProcessorFileSettingsBuilder mBuilder;
    private BatchHandlerOptions mOptions;
    private PersistenceConnection mPersistenceConnection;
    /**
     * Numbers the temporary raw files; it is incremented inside the synchronized nextTempFile, so
     * concurrent workers get distinct names.
     */
    private int mCounter;
    /**
     * Feeds the {no} placeholder; it grows by one on every generateNextFile call across all items,
     * including retried attempts.
     */
    private int mTargetFileNameCounter;
    /**
     * mJobsDone / mTotalJobs is the progress ratio; a resubmitted item is not added to mTotalJobs
     * again, so each item is counted once.
     */
    private int mTotalJobs;
    private int mJobsDone;
    private boolean mDestroyImageProcessor = true;
    /**
     * Next candidate for the {id} placeholder; it is never reset, so ids keep rising across items
     * and skip values whose files already exist.
     */
    private int mTargetFileLastUniqueId = 1;

    /**
     * Initializes a new Handler with the required data.
     *
     * @param tempFolder is deleted and created again
     */
    public ImageProcessorBatchHandler(Context context, PersistenceConnection pConn, ImageProcessorFileSettingsBuilder builder, File tempFolder, BatchHandlerOptions options) {
        this.mTmpFolder = tempFolder;
        // The temp folder is wiped and recreated, so files left in it from earlier runs are
        // removed; if it cannot be created, construction fails with a RuntimeException.
        FileUtils.delete(mTmpFolder);
        mTmpFolder.mkdirs();

        if (!mTmpFolder.exists()) {
            throw new RuntimeException("temp folder does not exist: " + mTmpFolder);
        }

        this.mPersistenceConnection = pConn;
        this.mContext = context;
        this.mBuilder = builder;
        this.mOptions = options;
        // options.threads sets the pool size, and jobs beyond that count wait in the executor's
        // queue; each thread gets a running number in its name for logs.
        mThreadPool = Executors.newFixedThreadPool(options.threads, new ThreadFactory() {
            private int count;

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "ImageProcessorBatchHandler_" + count++);
            }
        });
    }

    /**
     * Process will perform the given queue. The registered observers
     * will be notified about the progress.
     */
    public void process(List<BatchItem> queue) {
        // The total is raised before the jobs are submitted, so the progress posted below already
        // counts the new items; calling process again while jobs run only enlarges the total.
        mTotalJobs += queue.size();
        for (BatchItem q : queue) {
            this.mThreadPool.execute(new BatchWorker(q));
        }
        notifyProgressUpdate();
    }

    /**
     * increaseJob is false only for the out-of-memory retry in execJob, which reuses an item that
     * is already counted.
     */
    private void process(final BatchItem item, boolean increaseJob) {
        if (increaseJob) {
            mTotalJobs++;
        }

        mThreadPool.execute(new BatchWorker(item));
        notifyProgressUpdate();
    }

    /**
     * Process will perform the given item. The registered observers
     * will be notified about the progress.
     */
    public void process(final BatchItem item) {
        process(item, true);
    }

    public void registerObserver(ImageProcessorBatchObserver o) {
        mObservers.add(o);
    }

    public void unregisterObserver(ImageProcessorBatchObserver o) {
        mObservers.remove(o);
    }

    private synchronized File nextTempFile(String ext) {
        mCounter++;
        // Returns a fresh path inside the temp folder, e.g. tmp_1.raw and then tmp_2.raw; the file
        // itself is not created here.
        return new File(mTmpFolder, "tmp_" + mCounter + ext);
    }

    /**
     * Generates the next filename according to the currently set pattern and adjusts
     * the folder according to the current configuration.
     */
    private synchronized File generateNextFile(File img) throws IOException {
        // Synchronized so that two workers never share counter values or pick the same free {id}
        // name. Placeholders are replaced literally; in SimpleDateFormat, MM is the month, mm the
        // minute and hh the hour in its 1-12 form.
        String myPattern = mOptions.filenamePattern;
        final SimpleDateFormat yyyy = new SimpleDateFormat("yyyy");
        final SimpleDateFormat MM = new SimpleDateFormat("MM");
        final SimpleDateFormat dd = new SimpleDateFormat("dd");
        final SimpleDateFormat hh = new SimpleDateFormat("hh");
        final SimpleDateFormat mm = new SimpleDateFormat("mm");
        final SimpleDateFormat ss = new SimpleDateFormat("ss");

        // The base name is everything before the last dot, e.g. photo.raw.png gives photo.raw; a
        // name with no dot makes substring throw, and the job fails.
        String name = img.getName().substring(0, img.getName().lastIndexOf('.'));
        // The extension is fixed to .jpg, matching the JPEG encoding used on every save path
        // below.
        String ext = ".jpg";

        mTargetFileNameCounter++;
        String no = "" + mTargetFileNameCounter;

        // One Date feeds every date placeholder, so all the parts come from the same instant.
        Date date = new Date();

        String pname = myPattern;
        pname = pname.replace("{yyyy}", yyyy.format(date));
        pname = pname.replace("{MM}", MM.format(date));
        pname = pname.replace("{dd}", dd.format(date));
        pname = pname.replace("{hh}", hh.format(date));
        pname = pname.replace("{mm}", mm.format(date));
        pname = pname.replace("{ss}", ss.format(date));
        pname = pname.replace("{fname}", name);
        pname = pname.replace("{no}", no);
        pname = pname.replace("{ext}", ext);

        File targetImg;
        final DecimalFormat formatter = new DecimalFormat("0000");
        // Tries ids until the path does not exist. With pattern {fname}_{id}{ext}, source
        // photo.png and photo_0001.jpg already present, it yields photo_0002.jpg and leaves the
        // counter at 3.
        if (pname.contains("{id}")) {
            String baseName = pname;
            do {
                String number = formatter.format(mTargetFileLastUniqueId);
                pname = baseName.replace("{id}", number);
                mTargetFileLastUniqueId++;
                targetImg = assemblePath(img, pname);
            } while (targetImg.exists());
        } else {
            targetImg = assemblePath(img, pname);
        }

        // Only a pattern without {id} can reach an existing file here; if overwriting is not
        // allowed, the job fails before any decoding starts.
        if (!mOptions.overwriteExisting && targetImg.exists()) {
            throw new IOException("file does exist but not allowed to overwrite it: " + targetImg);
        }

        // An existing target is deleted only after processing, right before encoding, so the
        // encoder always starts from an empty file.
        return targetImg;
    }

    private File assemblePath(File img, String fname) {
        File targetImg;
        // Uses imageExportFolder when it is set, creating it if needed, and otherwise the source
        // image's own folder.
        if (mOptions.imageExportFolder != null) {
            File dir = new File(mOptions.imageExportFolder);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            targetImg = new File(dir, fname);
        } else {
            targetImg = new File(img.getParentFile(), fname);
        }
        return targetImg;
    }

    private synchronized void notifyJobDone(final BatchItem item) {
        // Synchronized with notifyJobFailed so that increments of mJobsDone from different workers
        // are not lost; the observer call is posted to the main thread, while the progress ratio
        // is computed at once on the worker.
        item.measuredData.putBoolean(MEASURE_JOB_SUCCESS, true);
        mJobsDone++;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObservers.each(new EachClosure<ImageProcessorBatchObserver>() {
                    @Override
                    public void onEach(ImageProcessorBatchObserver observer) {
                        observer.onJobDone(ImageProcessorBatchHandler.this, item);
                    }
                });
            }
        });

        notifyProgressUpdate();
    }

    private synchronized void notifyJobFailed(final BatchItem item, final Throwable t) {
        // The item is marked failed before the post, so observers see isFailed() return true
        // inside onJobFailed.
        item.failed = true;
        item.measuredData.putBoolean(MEASURE_JOB_SUCCESS, false);
        mJobsDone++;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObservers.each(new EachClosure<ImageProcessorBatchObserver>() {
                    @Override
                    public void onEach(ImageProcessorBatchObserver observer) {
                        observer.onJobFailed(ImageProcessorBatchHandler.this, item, t);
                    }
                });
            }
        });
        notifyProgressUpdate();
    }

    private void notifyPreviewDone(final BatchItem item, final WDYBitmapBuffer before, final WDYBitmapBuffer after) {
        // The before and after preview buffers are passed to observers as they are and are not
        // destroyed in this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObservers.each(new EachClosure<ImageProcessorBatchObserver>() {
                    @Override
                    public void onEach(ImageProcessorBatchObserver observer) {
                        observer.onPreviewReady(ImageProcessorBatchHandler.this, item, before, after);
                    }
                });
            }
        });
    }

    private void notifyJobStart(final BatchItem item) {
        // Called only on an item's first attempt, so observers get one onJobStart per item even
        // when it is retried.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObservers.each(new EachClosure<ImageProcessorBatchObserver>() {
                    @Override
                    public void onEach(ImageProcessorBatchObserver observer) {
                        observer.onJobStart(ImageProcessorBatchHandler.this, item);
                    }
                });
            }
        });
        notifyProgressUpdate();
    }

    private void notifyAllJobsEnd() {
        // Posted by notifyProgressUpdate only once the ratio reaches 1.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObservers.each(new EachClosure<ImageProcessorBatchObserver>() {
                    @Override
                    public void onEach(ImageProcessorBatchObserver observer) {
                        observer.onAllJobsDone(ImageProcessorBatchHandler.this);
                    }
                });
            }
        });
    }

    private void notifyProgressUpdate() {
        // The ratio is taken on the calling thread and captured by the Runnable, e.g. 3 jobs done
        // of 4 posts 0.75. Once it reaches 1, the all-jobs-done callback is posted right after the
        // progress callback on the same handler, so observers receive them in that order.
        final float p = (float) mJobsDone / (float) mTotalJobs;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mObservers.each(new EachClosure<ImageProcessorBatchObserver>() {
                    @Override
                    public void onEach(ImageProcessorBatchObserver observer) {
                        observer.onProgressChanged(
                                ImageProcessorBatchHandler.this, p);
                    }
                });
            }
        });
        if (p >= 1f) {
            notifyAllJobsEnd();
        }
    }

    /**
     * Stops execution of all pending jobs and waits for the worker threads to terminate.
     */
    public void destroy() {
        // shutdownNow drops queued jobs and interrupts running workers; the wait afterwards is
        // effectively unbounded, so destroy blocks until every worker returns.
        mThreadPool.shutdownNow();
        try {
            mThreadPool.awaitTermination(100, TimeUnit.DAYS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(getClass(), e);
        }
    }

    public static class BatchHandlerOptions implements Serializable, Cloneable {
        /**
         * Also divides memoryLimit, giving each job an equal share of it.
         */
        public int threads = 1;
        public boolean benchmarkEnabled = false;
        public boolean dry = false;
        public BitmapScaleOptions scaleOptions;
        public BitmapScaleOptions previewScaleOptions;
        /**
         * -1 means no limit; any other value is split across threads in execJob and compared with
         * each job's estimated need.
         */
        public int memoryLimit = -1;
        /**
         * When a job exceeds its memory share and the factory cannot stream to files, true decodes
         * at a reduced scale, while false fails the job with an OutOfMemoryError.
         */
        public boolean sloppyLowMemory = true;
        /**
         * When true, each finished target file is passed to MediaScannerConnection.
         */
        public boolean invokeMediaScanner = true;
        /**
         * Checked in generateNextFile before decoding; the existing file is deleted just before
         * encoding.
         */
        public boolean overwriteExisting = true;
        public static final int JPEG = 0;
        public static final int PNG = 1;
        public int exportFormat = JPEG;
        /**
         * Passed as the quality argument to every encoder call in execJob.
         */
        public int exportQuality = 100;
        /**
         * The placeholders that are replaced are those in generateNextFile: {yyyy}, {MM}, {dd},
         * {hh}, {mm}, {ss}, {fname}, {no}, {ext} and {id}.
         */
        public String filenamePattern = "{fname}_{yyyy}.{MM}.{dd}_{hh}.{mm}.{ss}{ext}";

        /**
         * Folder for benchmark exports.
         */
        public String benchmarkExportFolder;

        /**
         * Folder to export the result images to; if null, they are stored next to the source image.
         */
        public String imageExportFolder;

        @Override
        public BatchHandlerOptions clone() {
            // Builds a new instance field by field; the two scale options are copied through their
            // own clone and stay null when they are null.
            BatchHandlerOptions c = new BatchHandlerOptions();
            c.threads = threads;
            c.benchmarkEnabled = benchmarkEnabled;
            c.imageExportFolder = imageExportFolder;
            c.benchmarkExportFolder = benchmarkExportFolder;
            c.dry = dry;
            if (scaleOptions != null) {
                c.scaleOptions = scaleOptions.clone();
            }

            if (previewScaleOptions != null) {
                c.previewScaleOptions = previewScaleOptions.clone();
            }

            c.memoryLimit = memoryLimit;
            c.sloppyLowMemory = sloppyLowMemory;
            c.invokeMediaScanner = invokeMediaScanner;
            c.overwriteExisting = overwriteExisting;
            c.exportFormat = exportFormat;
            c.exportQuality = exportQuality;
            c.filenamePattern = filenamePattern;
            return c;
        }
    }

    /**
     * Every callback arrives on the main thread, posted through the handler's main-looper Handler.
     */
    public interface ImageProcessorBatchObserver {
        /**
         * @param handler    is the caller
         * @param item       is the previewed item
         * @param before     is the source buffer of the preview
         * @param afterPeek  is the processed buffer, please do not modify this or perform CPU intensive stuff
         */
        public void onPreviewReady(ImageProcessorBatchHandler handler, BatchItem item, WDYBitmapBuffer before, WDYBitmapBuffer afterPeek);

        /**
         * @param handler    is the caller
         * @param item       is the started item
         */
        public void onJobStart(ImageProcessorBatchHandler handler, BatchItem item);

        /**
         * @param handler    is the caller
         * @param item       is the finished item
         */
        public void onJobDone(ImageProcessorBatchHandler handler, BatchItem item);

        /**
         * @param handler    is the caller
         * @param item       is the failed item
         * @param t          containing the cause
         */
        public void onJobFailed(ImageProcessorBatchHandler handler, BatchItem item, Throwable t);
        /**
         * @param handler   is the caller
         * @param finished is a float between 0f to 1f indication finished state
         */
        public void onProgressChanged(ImageProcessorBatchHandler handler, float finished);

        /**
         * @param handler is the caller
         */
        public void onAllJobsDone(ImageProcessorBatchHandler handler);
    }

    /**
     * The caller creates an item with a processor id and a source path; the worker fills in the
     * rest, and the same instance is reused when an out-of-memory job is resubmitted.
     */
    public static class BatchItem {
        /**
         * The file to read from.
         */
        private String imageFile;
        /**
         * Passed to the builder to create both the processor and its settings for this item.
         */
        private int processorId;
        /**
         * Replaced with a new MeasuredData at the start of every run, so after a retry it holds
         * only the second attempt's data.
         */
        private MeasuredData measuredData;
        private boolean failed;
        private String outFilename;
        /**
         * fitInRAM and firstRun start true, and the out-of-memory retry clears both; this forces
         * the low-memory path and skips the start and preview notifications on the second run.
         */
        private boolean fitInRAM = true;
        private boolean firstRun = true;
        private BatchStatus batchStatus = new BatchStatus();
        /**
         * sizeOriginal is the source size, sizeSettings the size after scaleOptions, and sizeSaved
         * the size of the buffer that was processed.
         */
        private Size sizeOriginal = new Size();
        private Size sizeSettings = new Size();
        private Size sizeSaved = new Size();

        public BatchItem(int processor, String imageToRead) {
            this.processorId = processor;
            this.imageFile = imageToRead;
        }

        public MeasuredData getMeasuredData() {
            return measuredData;
        }

        public String getOutputFilename() {
            return outFilename;
        }

        public boolean isFailed() {
            return failed;
        }

        public String getInputFilename() {
            return imageFile;
        }

        public BatchStatus getStatus() {
            return batchStatus;
        }

        public Size getSizeOriginalImage() {
            return sizeOriginal;
        }

        public Size getSizeSettings() {
            return sizeSettings;
        }

        public Size getSizeSaved() {
            return sizeSaved;
        }
    }

    public static class BatchStatus {
        /**
         * Written only by the worker: state on success or failure, and failCause only on failure.
         */
        private BatchState state = BatchState.UNPROCESSED;
        private Throwable failCause;

        public BatchState getState() {
            return state;
        }

        public Throwable getFailCause() {
            return failCause;
        }
    }

    /**
     * The worker sets SUCCESS, SUCCESS_SLOPPY or SUCCESS_LOWMEMORY according to which save path
     * the job took.
     */
    public enum BatchState {
        /**
         * This is the default state.
         */
        UNPROCESSED,
        /**
         * Default success state, means optimal memory usage.
         */
        SUCCESS,
        /**
         * An error occurred during processing. Check the batchStatus.failCause
         */
        FAILED,
        /**
         * Success, but sloppy mode triggered.
         */
        SUCCESS_SLOPPY,
        /**
         * LOW memory mode, buffer streams to temporary files. May be slower.
         */
        SUCCESS_LOWMEMORY
    }

    /**
     * Runs one attempt of one item on a pool thread; an out-of-memory retry is a new BatchWorker
     * for the same item.
     */
    private class BatchWorker implements Runnable {
        private BatchItem item;

        public BatchWorker(BatchItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            // Total time covers the whole attempt, including a hand-off to a resubmitted retry.
            MeasuredData measuredData = new MeasuredData(item.imageFile, true);
            item.measuredData = measuredData;
            measuredData.stopwatchStart(MEASURE_JOB_TOTAL);
            try {
                execJob();
                item.measuredData.putBoolean(MEASURE_JOB_SUCCESS, true);
            } catch (Throwable t) {
                t.printStackTrace();
                Log.e(getClass(), t);
                item.batchStatus.state = BatchState.FAILED;
                item.batchStatus.failCause = t;
                notifyJobFailed(item, t);
            }

            measuredData.stopwatchStop(MEASURE_JOB_TOTAL);

            // For an attempt that was resubmitted, the state is still UNPROCESSED here; the retry
            // later records its own status in a new MeasuredData.
            item.measuredData.putString(MEASURE_JOB_STATUS, item.batchStatus.state.toString());
        }

        /**
         * Tries to execute default image process job. Uses the best way to store the needed buffers.
         *
         * @throws java.io.IOException
         */
        public void execJob() throws IOException {
            if (item.firstRun) {
                notifyJobStart(item);
            }

            final WDYBitmapFactory bitmapFactory = WDYBitmapFactoryProvider.getInstance().createNonNativeFactory();

            final int availableMemory;
            // Each thread gets an equal share, e.g. a limit of 400000000 with 4 threads allows
            // 100000000 per job; integer division drops any remainder.
            if (mOptions.memoryLimit != -1) {
                availableMemory = mOptions.memoryLimit / mOptions.threads;
            } else {
                availableMemory = -1;
            }
            BitmapSize bitmapSize = new BitmapSize();
            // decodeSize fills in the source dimensions, and calculateOutSize derives the output
            // dimensions from scaleOptions; both feed the memory estimate below.
            bitmapFactory.decodeSize(item.imageFile, bitmapSize);
            bitmapSize.calculateOutSize(mOptions.scaleOptions);
            item.sizeOriginal.width = bitmapSize.inWidth;
            item.sizeOriginal.height = bitmapSize.inHeight;
            item.sizeSettings.width = bitmapSize.outWidth;
            item.sizeSettings.height = bitmapSize.outHeight;

            item.measuredData.putPixel(MEASURE_JOB_ORIGINAL_HEIGHT, bitmapSize.inHeight);
            item.measuredData.putPixel(MEASURE_JOB_ORIGINAL_WIDTH, bitmapSize.inWidth);

            // Estimate of two output-sized ARGB_8888 buffers, for source and destination, plus one
            // input-sized buffer.
            int neededMemory = bitmapSize.getOutSize(Bitmap.Config.ARGB_8888) * 2 + bitmapSize.getInSize(Bitmap.Config.ARGB_8888);
            final boolean processLowMemory;
            // Low-memory mode is chosen when a limit is set and the estimate exceeds it, or when
            // an earlier attempt ran out of memory; with no limit, only the retry can trigger it.
            if ((availableMemory != -1 && neededMemory > availableMemory) || !item.fitInRAM) {
                processLowMemory = true;
            } else {
                processLowMemory = false;
            }

            File img = new File(item.imageFile);
            // Several workers call the builder at the same time, once per attempt, for a new
            // processor and new settings.
            ImageProcessor imageProcessor = mBuilder.createProcessor(item.processorId, img);
            ImageWorkerSettings settings = mBuilder.createSettings(item.processorId, img);

            imageProcessor.setSettings(settings);

            // When true, one buffer serves as both source and destination, which saves the copy
            // and its memory.
            final boolean destinationBufferEqualsSourceBuffer = imageProcessor.needsTargetBufferAsSource();
            if (destinationBufferEqualsSourceBuffer) {
                Log.w(getClass(), "WARN imageProcessor told me to use source buffer also as destination buffer to lower memory usage: " + imageProcessor);
            }

            // The target name is fixed before decoding, so a forbidden overwrite fails early; a
            // retry picks a new name and advances the counters again.
            final File targetImg = generateNextFile(img);
            item.measuredData.putString(MEASURE_JOB_OUTPUT, targetImg.getAbsolutePath());
            item.outFilename = targetImg.getAbsolutePath();

            final WDYBitmapFactory.Options opts = new WDYBitmapFactory.Options();
            opts.colorspace = 0;
            opts.scaleMode = mOptions.scaleOptions;

            // On the first attempt only, the processor is also run once on a copy decoded with
            // previewScaleOptions, before the full-size job.
            if (item.firstRun && mOptions.previewScaleOptions != null) {
                WDYBitmapFactory.Options opts2 = new WDYBitmapFactory.Options();
                opts2.colorspace = 0;
                opts2.scaleMode = mOptions.previewScaleOptions;

                WDYBitmapBuffer srcBuffer = bitmapFactory.decodeFile(item.imageFile, opts2);
                WDYBitmapBuffer dstBuffer = srcBuffer.copy();
                processBuffers(imageProcessor, item.measuredData, srcBuffer, dstBuffer);
                notifyPreviewDone(item, srcBuffer, dstBuffer);
                Log.d(getClass(), "COMPLETED preview ", targetImg);
            }

            if (processLowMemory) {
                Log.w(getClass(), "LOW MEMORY PROCESS: I'm allowed to use ", availableMemory, " but I guess to use ", neededMemory, "Bytes, item does fit in RAM: ", item.fitInRAM);
                item.measuredData.putBoolean(MEASURE_JOB_LOW_MEMORY, true);
                // Streaming path: the image is decoded straight into a raw temp file and then
                // mapped, so its pixels are backed by the file.
                if (bitmapFactory.isFileStreamingSupported()) {
                    File rawSrc = nextTempFile(".raw");
                    File rawDst = nextTempFile(".raw");

                    try {
                        item.measuredData.stopwatchStart(MEASURE_JOB_IMAGE_LOAD);
                        bitmapFactory.streamDecodeFile(item.imageFile, rawSrc.getAbsolutePath(), opts);
                        WDYBitmapBuffer srcBuffer = bitmapFactory.loadRAWFile(rawSrc.getAbsolutePath(), WDYBitmapFactory.RAWOption.MMAP_READWRITE);
                        final WDYBitmapBuffer dstBuffer;
                        // With needsTargetBufferAsSource the processor writes in place, and rawDst
                        // is never filled, so streamEncodeFile reads rawSrc below instead.
                        if (destinationBufferEqualsSourceBuffer) {
                            dstBuffer = srcBuffer;
                        } else {
                            // The destination starts as a byte copy of the decoded source, so
                            // processing writes into its own mapped file.
                            FileUtils.copyToFile(rawSrc, rawDst, null);
                            dstBuffer = bitmapFactory.loadRAWFile(rawDst.getAbsolutePath(), WDYBitmapFactory.RAWOption.MMAP_READWRITE);
                        }
                        item.measuredData.stopwatchStop(MEASURE_JOB_IMAGE_LOAD);

                        processBuffers(imageProcessor, item.measuredData, srcBuffer, dstBuffer);
                        // The source is released once processing ends and before encoding, which
                        // lowers peak memory; when both names refer to one buffer, it is destroyed
                        // once, through dstBuffer.
                        if (srcBuffer != dstBuffer) {
                            srcBuffer.destroy();
                        }
                        item.measuredData.stopwatchStart(MEASURE_JOB_IMAGE_SAVE);
                        targetImg.delete();
                        // The encoder reads the raw file that the processor wrote through its
                        // mapping, not the buffer object.
                        bitmapFactory.streamEncodeFile((destinationBufferEqualsSourceBuffer ? rawSrc : rawDst).getAbsolutePath(), targetImg.getAbsolutePath(), WDYBitmapFactory.CompressFormat.JPEG_JCS_RGB, mOptions.exportQuality);
                        dstBuffer.destroy();
                        item.measuredData.stopwatchStop(MEASURE_JOB_IMAGE_SAVE);
                        Log.d(getClass(), "COMPLETED using mapped memory ", targetImg);
                        item.sizeSaved.width = srcBuffer.getWidth();
                        item.sizeSaved.height = srcBuffer.getHeight();
                        item.batchStatus.state = BatchState.SUCCESS_LOWMEMORY;
                    } finally {
                        // The raw temp files are removed whether or not the job succeeds.
                        rawSrc.delete();
                        rawDst.delete();
                    }
                } else {
                    // Without streaming, sloppy mode swaps the configured scaleOptions for new
                    // ones built from availableMemory / 4, or from 2 * 1024 * 1024 = 2097152 when
                    // no limit is set.
                    if (mOptions.sloppyLowMemory) {
                        if (availableMemory >= 0) {
                            opts.scaleMode = new BitmapScaleOptions(7, availableMemory / 4, -1);
                        } else {
                            int available = 2 * 1024 * 1024;
                            opts.scaleMode = new BitmapScaleOptions(7, available, -1);
                        }

                        item.measuredData.stopwatchStart(MEASURE_JOB_IMAGE_LOAD);
                        WDYBitmapBuffer srcBuffer = bitmapFactory.decodeFile(item.imageFile, opts);
                        final WDYBitmapBuffer dstBuffer;
                        if (destinationBufferEqualsSourceBuffer) {
                            dstBuffer = srcBuffer;
                        } else {
                            dstBuffer = srcBuffer.copy();
                        }
                        item.measuredData.stopwatchStop(MEASURE_JOB_IMAGE_LOAD);
                        processBuffers(imageProcessor, item.measuredData, srcBuffer, dstBuffer);
                        if (srcBuffer != dstBuffer) {
                            srcBuffer.destroy();
                        }
                        item.measuredData.stopwatchStart(MEASURE_JOB_IMAGE_SAVE);
                        targetImg.delete();
                        bitmapFactory.encodeFile(targetImg.getAbsolutePath(), dstBuffer, WDYBitmapFactory.CompressFormat.JPEG_JCS_RGB, mOptions.exportQuality);
                        item.measuredData.stopwatchStop(MEASURE_JOB_IMAGE_SAVE);

                        dstBuffer.destroy();
                        Log.d(getClass(), "COMPLETED using in-memory but LOW MEMORY MODE AND SLOPPY ", targetImg);
                        item.sizeSaved.width = srcBuffer.getWidth();
                        item.sizeSaved.height = srcBuffer.getHeight();
                        item.batchStatus.state = BatchState.SUCCESS_SLOPPY;
                    } else {
                        // With neither streaming nor sloppy mode available, the job fails through
                        // the Throwable handler in run.
                        throw new OutOfMemoryError("Cannot process in-memory and streaming API in bitmapfactory is unsupported and also not allowed to process sloppy.");
                    }
                }
            } else {
                try {
                    item.measuredData.stopwatchStart(MEASURE_JOB_IMAGE_LOAD);
                    // The low-memory flag is recorded as false only on this path; both low-memory
                    // paths record it as true.
                    item.measuredData.putBoolean(MEASURE_JOB_LOW_MEMORY, false);
                    WDYBitmapBuffer srcBuffer = bitmapFactory.decodeFile(item.imageFile, opts);
                    final WDYBitmapBuffer dstBuffer;
                    if (destinationBufferEqualsSourceBuffer) {
                        dstBuffer = srcBuffer;
                    } else {
                        dstBuffer = srcBuffer.copy();
                    }
                    item.measuredData.stopwatchStop(MEASURE_JOB_IMAGE_LOAD);
                    processBuffers(imageProcessor, item.measuredData, srcBuffer, dstBuffer);
                    if (srcBuffer != dstBuffer) {
                        srcBuffer.destroy();
                    }
                    item.measuredData.stopwatchStart(MEASURE_JOB_IMAGE_SAVE);
                    targetImg.delete();
                    bitmapFactory.encodeFile(targetImg.getAbsolutePath(), dstBuffer, WDYBitmapFactory.CompressFormat.JPEG_JCS_RGB, mOptions.exportQuality);
                    item.measuredData.stopwatchStop(MEASURE_JOB_IMAGE_SAVE);

                    dstBuffer.destroy();
                    Log.d(getClass(), "COMPLETED using in-memory ", targetImg);
                    item.sizeSaved.width = srcBuffer.getWidth();
                    item.sizeSaved.height = srcBuffer.getHeight();
                    item.batchStatus.state = BatchState.SUCCESS;
                } catch (OutOfMemoryError oom) {
                    oom.printStackTrace();
                    Log.e(getClass(), oom);
                    if (!item.fitInRAM) {
                        Log.w(getClass(), "FAILED completely: " + item.imageFile);
                        throw oom;
                    } else {
                        Log.w(getClass(), "FAILED: first time getting OOM, resubmitting as low memory job...");
                        item.fitInRAM = false;
                        item.firstRun = false;
                        // Resubmitted without raising mTotalJobs, and the return skips
                        // notifyJobDone, so progress counts this item only when the retry ends.
                        process(item, false);
                        return;
                    }
                }
            }

            // Cleared after any success, so later runs of this item skip the start and preview
            // steps.
            item.firstRun = false;

            // The finished file goes to the media scanner before observers hear that the job is
            // done.
            indexFile(targetImg);
            notifyJobDone(item);
        }

        /**
         * Make the file known to the host OS
         */
        private void indexFile(File file) {
            if (mOptions.invokeMediaScanner) {
                // Null MIME types and a null callback let the system infer the file type and not
                // report back.
                MediaScannerConnection.scanFile(mContext.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
            }
        }

        /**
         * Runs the processor on the locked source and destination buffers.
         */
        private void processBuffers(ImageProcessor imageProcessor, MeasuredData data, WDYBitmapBuffer src, WDYBitmapBuffer dst) throws IOException {
            // A new context is made on each call, so the preview and the full run each get their
            // own while sharing the job's MeasuredData and writing width and height under the same
            // keys.
            ImageWorkerContext context = ImageWorkerContext.createContext(mContext, data, imageProcessor, mPersistenceConnection, null);
            context.measureData().putPixel(MEASURE_JOB_WIDTH, dst.getWidth());
            context.measureData().putPixel(MEASURE_JOB_HEIGHT, dst.getHeight());
            // onCreate runs before the pixels are locked; the source is locked before the
            // destination, and both are unlocked in reverse order even when run throws.
            imageProcessor.onCreate(context);
            src.lockPixels();
            try {
                dst.lockPixels();
                try {
                    imageProcessor.run(context, src, dst);
                } finally {
                    dst.unlockPixels();
                }
            } finally {
                src.unlockPixels();
            }
            // onDestroy runs only after run returns normally and only while mDestroyImageProcessor
            // is set.
            if (mDestroyImageProcessor) {
                imageProcessor.onDestroy(context);
            }
        }
    }
}
