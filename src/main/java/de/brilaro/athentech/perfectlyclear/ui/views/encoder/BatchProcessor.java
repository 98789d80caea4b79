/*
 * Runs a list of images through a fixed-size thread pool, one ImageEncode task per image, and
 * reports progress through a BatchStatusCallback. Each task reads the image's pixel size, records
 * an ImageBenchmarkInfo and files the image as succeeded or failed. Worker threads never call the
 * callback directly: every notification copies the shared state and posts a Runnable to a Handler
 * bound to the thread that built the processor. process() adds to the expected total before
 * queuing tasks, and the finish callback fires when the completed count reaches that total.
 * cancel() swaps in a fresh pool and keeps the processor usable; destroy() leaves the pool shut
 * down; both clear all results.
 */
package de.brilaro.athentech.perfectlyclear.ui.views.encoder;

import android.graphics.Bitmap;
import android.os.Handler;

import de.brilaro.athentech.perfectlyclear.ApplicationPerfectlyClear;
import de.brilaro.athentech.perfectlyclear.ui.views.simpleeditor.PCSettingsImageLookup;
import de.brilaro.lib.utils.FileUtils;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.io.FSBlobStore;
import de.brilaro.lib.utils.thread.ThreadFactoryCustomPri;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;
import de.brilaro.lib.widget.ViewHelper;
import de.brilaro.perfectlyclear.PerfectlyClearPro;
import de.brilaro.perfectlyclear.PerfectlyClearSettings;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The BatchProcessor takes a list of images, processes them on a thread pool and reports the progress via a
 * {@link BatchStatusCallback}.<br>
 */
@Deprecated
public class BatchProcessor {
	/**
	 * Kept so cancel() can build a replacement pool of the same size after shutting the old one
	 * down.
	 */
	private int mThreadCount;
	private ThreadPoolExecutor mThreadpool;
	private ApplicationPerfectlyClear mApplication;
	private BatchProcessorSettings mBatchSettings;
	private BatchStatusCallback mBatchStatusCallback;
	/**
	 * Pre-incremented in getNextImageIndex(), so image indices start at 1 and follow the order in
	 * which tasks start running, not the order of submission.
	 */
	private int mLastImageIndex;
	/**
	 * Grows with each process() call and is never reduced except by reset(), so several process()
	 * calls add up into one batch.
	 */
	private int mTotalImagesToProcess;
	private int mImagesDone;
	/**
	 * Held by process(), cancel() and destroy(), so images are never submitted while the pool is
	 * being shut down or replaced.
	 */
	private ReentrantLock mDestroyLock = new ReentrantLock();
	private ArrayList<MediaStoreImageInfo> mImagesFailedToProcess = new ArrayList<MediaStoreImageInfo>();
	private ArrayList<ProcessedImage> mImagesSuccedToProcess = new ArrayList<ProcessedImage>();
	private ArrayList<ImageBenchmarkInfo> mBenchmarkValues = new ArrayList<BatchProcessor.ImageBenchmarkInfo>();
	/**
	 * Created in a field initializer, so it is bound to the Looper of the thread that constructs
	 * the BatchProcessor, and every callback method runs on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Shared template that worker threads fill in; each notification sends a clone, so a posted
	 * Runnable is not affected by later writes from other workers.
	 */
	private Progress mProgress = new Progress();

	private FSBlobStore mBlobStore;
	/**
	 * Upper bound in pixels for preview bitmaps, converted once from the settings' previewSizeDIP.
	 */
	private int mPreviewSizePixel;

	public BatchProcessor(ApplicationPerfectlyClear app, BatchProcessorSettings settings) {
		mBatchSettings = settings;
		mApplication = app;
		mThreadCount = mBatchSettings.threads;
		mThreadpool = createTP(mThreadCount);
		// The preview folder is deleted and recreated, so each new BatchProcessor starts with an
		// empty preview store.
		File previewFils = new File(mApplication.getExternalDirectoryCache(), "batch_pro_preview");
		FileUtils.delete(previewFils);
		previewFils.mkdir();
		mBlobStore = new FSBlobStore(previewFils);

		mPreviewSizePixel = ViewHelper.dipToPix(app, mBatchSettings.previewSizeDIP);

	}

	public int getMaximumPreviewDimension() {
		return mPreviewSizePixel;
	}

	public FSBlobStore getPreviewStore() {
		return mBlobStore;
	}

	public int getTotalImagesToProcess() {
		return mTotalImagesToProcess;
	}

	/**
	 * All four methods are called from Runnables posted to mHandler, never from a pool thread.
	 */
	public interface BatchStatusCallback {
		void onImageProcessStart(BatchProcessor batchProcessor, Progress progress);

		void onImageProcessEnd(BatchProcessor processor, Progress progress);

		void onFinished(BatchProcessor batchProcessor, List<ProcessedImage> succeeded, List<MediaStoreImageInfo> failed, List<ImageBenchmarkInfo> benchmarkValues);

		void onPreviewReady(BatchProcessor batchProcessor, Progress currentProgress, Bitmap srcPreview, Bitmap dstPreview);
	}

	public void setBatchStatusCallback(BatchStatusCallback cb) {
		mBatchStatusCallback = cb;
	}

	/********************************************************************************************************************************
	 * PRIVATE
	 ********************************************************************************************************************************/

	private synchronized int getNextImageIndex() {
		// Synchronized on the processor so concurrent workers always receive distinct indices.
		return ++mLastImageIndex;
	}

	private synchronized boolean isLastImageDone() {
		// Counts one completion per call; with a total of 3 the third call returns true, so the
		// finish callback fires once per batch. A later process() call raises the total, and the
		// next batch can finish again.
		return ++mImagesDone == mTotalImagesToProcess;
	}

	/********************************************************************************************************************************
	 * Notification to caller via callback
	 ********************************************************************************************************************************/
	private void notifyImageStart(ImageEncode iEnc) {
		// The shared Progress is filled with this task's index, the current total and its image,
		// then cloned for the posted Runnable.
		mProgress.currentImage = iEnc.mImageIndex;
		mProgress.totalImages = mTotalImagesToProcess;
		mProgress.image = iEnc.mImg;
		final Progress progress = mProgress.clone();

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBatchStatusCallback != null) {
					mBatchStatusCallback.onImageProcessStart(BatchProcessor.this, progress);
				}
			}
		});
	}

	private void notifyPreviewReady(ImageEncode iEnc, PreviewLookup before, PreviewLookup after, final int mPreviewSizePixel, final int mPreviewSizePixel2) {
		final Progress progress = mProgress.clone();
		progress.image = iEnc.mImg;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * The sent Progress copy carries this task's image, but currentImage and totalImages are
	 * whatever the last start or done notification wrote.
	 */
	private void notifyPreviewReady(ImageEncode iEnc, final Bitmap srcPreview, final Bitmap dstPreview) {
		final Progress progress = mProgress.clone();
		progress.image = iEnc.mImg;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBatchStatusCallback != null) {
					mBatchStatusCallback.onPreviewReady(BatchProcessor.this, progress, srcPreview, dstPreview);
				}
			}
		});
	}

	private void notifyImageDone(ImageEncode iEnc) {
		mProgress.currentImage = iEnc.mImageIndex;
		mProgress.totalImages = mTotalImagesToProcess;
		mProgress.image = iEnc.mImg;
		final Progress progress = mProgress.clone();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mBatchStatusCallback != null) {
					mBatchStatusCallback.onImageProcessEnd(BatchProcessor.this, progress);
				}
			}
		});
		// Finish is reported once, when the number of completed images reaches the number submitted.
		if (isLastImageDone()) {
			notifyFinish();
		}
	}

	private void notifyFinish() {
		// The lists are copied before posting, so reset() clearing them does not empty the caller's results.
		final ArrayList<ImageBenchmarkInfo> res = new ArrayList<BatchProcessor.ImageBenchmarkInfo>(mBenchmarkValues);
		final ArrayList<ProcessedImage> succeeded = new ArrayList<ProcessedImage>(mImagesSuccedToProcess);
		final ArrayList<MediaStoreImageInfo> failed = new ArrayList<MediaStoreImageInfo>(mImagesFailedToProcess);

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The null check matters because reset() clears the callback; a Runnable already
				// posted before cancel() or destroy() then does nothing.
				if (mBatchStatusCallback != null) {
					mBatchStatusCallback.onFinished(BatchProcessor.this, succeeded, failed, res);
				}
			}
		});
	}

	private ThreadPoolExecutor createTP(int threadCount) {
		// The cast relies on Executors.newFixedThreadPool returning a ThreadPoolExecutor; the pool
		// keeps threadCount threads and queues any extra tasks.
		ThreadPoolExecutor tp = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount, new ThreadFactoryCustomPri("BatchProcessor",
				Thread.NORM_PRIORITY));
		return tp;
	}

	private void submitImagesToProcess(List<MediaStoreImageInfo> images) {
		// The whole list is added to the total before the first task is queued, so a task that
		// finishes quickly cannot match a total that is still too small. An empty list adds
		// nothing, queues nothing and causes no onFinished.
		mTotalImagesToProcess += images.size();
		for (MediaStoreImageInfo img : images) {
			mThreadpool.execute(new ImageEncode(img));
		}
	}

	public void process(List<MediaStoreImageInfo> images) {
		// Waits while cancel() or destroy() is running; after cancel() the images go to the new
		// pool.
		mDestroyLock.lock();
		try {
			submitImagesToProcess(images);
		} finally {
			mDestroyLock.unlock();
		}
	}

	/********************************************************************************************************************************
	 * PRIVATE housekeeping
	 ********************************************************************************************************************************/
	private void reset() {
		mBenchmarkValues.clear();
		mImagesFailedToProcess.clear();
		mImagesSuccedToProcess.clear();
		mTotalImagesToProcess = 0;
		mImagesDone = 0;
		mLastImageIndex = 0;
		// Clearing the callback also silences notifications that tasks still running, or already
		// posted, would deliver.
		mBatchStatusCallback = null;
	}

	public void destroy() {
		mDestroyLock.lock();
		try {
			// shutdownNow drops queued tasks and interrupts running ones, then the call waits up
			// to six seconds. An interruption during the wait is ignored, and reset() runs in
			// every case after the lock is released.
			mThreadpool.shutdownNow();
			mThreadpool.awaitTermination(6, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		} finally {
			mDestroyLock.unlock();
			reset();
		}
		Log.d(getClass(), "destroyed the batchProcessor");
	}

	public void cancel() {
		mDestroyLock.lock();
		try {
			mThreadpool.shutdownNow();
			mThreadpool.awaitTermination(6, TimeUnit.SECONDS);
			// Unlike destroy(), a new pool of the same size replaces the old one, so process() can
			// be called again after a cancel.
			mThreadpool = createTP(mThreadCount);
		} catch (InterruptedException e) {
		} finally {
			mDestroyLock.unlock();
			reset();
		}
	}

	/********************************************************************************************************************************
	 * STATICS
	 ********************************************************************************************************************************/

	public static class BatchProcessorSettings implements Serializable {
		/**
		 * The numnber of threads the batch processor should use for processing the images;
		 */
		public int threads = 1;

		/**
		 * Encode the images somewhere else (e.g. another SD-card)
		 */
		public boolean useImageStoreLocation = false;

		/**
		 * This string represents the location where the image s stored
		 */
		public String imageStoreLocation = null;

		/**
		 * This String represents the location where the results are stored
		 */
		public String logStoreLocation = null;

		/**
		 * The maximum size of an image
		 */
		public int maxQuadraticImageSize = -1;
		/**
		 * This is set if the new image should be saved.
		 */
		public boolean saveResults = true;

		/**
		 * This is set when the created images should be passed back for usage
		 */
		public boolean generatePreviewBitmaps = true;

		/**
		 * This is determines the size of a previeImage
		 */
		public int previewSizeDIP = 128;

		public BatchProcessorSettings() {
		}

		@Override
		public BatchProcessorSettings clone() {
			// Copies all eight settings fields into a fresh instance.
			BatchProcessorSettings clone = new BatchProcessorSettings();
			clone.threads = this.threads;
			clone.useImageStoreLocation = this.useImageStoreLocation;
			clone.imageStoreLocation = this.imageStoreLocation;
			clone.logStoreLocation = this.logStoreLocation;
			clone.maxQuadraticImageSize = this.maxQuadraticImageSize;
			clone.saveResults = this.saveResults;
			clone.generatePreviewBitmaps = this.generatePreviewBitmaps;
			clone.previewSizeDIP = this.previewSizeDIP;
			return clone;
		}

	}

	/**
	 * This class is only used as a container with a lot of params. Only the {@link BatchProcessor} should access unprotected data, so all params are public and non final.
	 *
	 *
	 */
	public static class ImageBenchmarkInfo implements Cloneable {
		/**
		 * true if the image could not be processed
		 */
		public boolean failed = true;

		// PRE_CALC
		public long durationPerfectlyClear_precalc;
		public long durationAndroid_decodePrecalc;
		public int imageWidthPrecalc;
		public int imageHeightPrecalc;

		// PROCESS IMAGE
		public long durationPerfectlyClear_apply;
		public long durationAndroid_decodeImage;
		public long durationAndroid_encodeImage;
		public int imageWidthOriginal;
		public int imageHeightOriginal;
		public int imageWidthProcessed;
		public int imageHeightProcessed;
		public long duration_total;

		/**
		 * megapixel per second:<br>
		 * (width x height of the processed image) / (durationPerfectlyClear_apply / 1000) / (1000 * 1000)<br>
		 */
		public double mpps;

		public String filename;

		/**
		 * calculates the mpps
		 */
		public void calcMPPS() {
			if (failed) {
				mpps = 0;
			}
			double pixel = imageHeightProcessed * imageWidthProcessed;
			// Milliseconds become seconds, and a zero duration counts as one second so the
			// division below never divides by zero. Example: 4000 x 3000 = 12,000,000 pixels in
			// 2000 ms gives 2 s, 6,000,000 pixels per second, so mpps = 6.0.
			double seconds = durationPerfectlyClear_apply / 1000.0;
			if (seconds == 0) {
				seconds = 1d;
			}
			double pixelPerS = pixel / seconds;
			mpps = pixelPerS / 1000 / 1000;
		}

		/**
		 * returns the part of duration_total that is not covered by the measured decode, encode and PerfectlyClear durations
		 * 
		 * @return the time in milliseconds
		 */
		public long getOthersDuration() {
			// Example: total 1000 ms minus decode 200, encode 150 and apply 400, with both precalc
			// values 0, leaves 250 ms.
			return duration_total - durationAndroid_decodeImage - durationAndroid_encodeImage - durationAndroid_decodePrecalc - durationPerfectlyClear_apply - durationPerfectlyClear_precalc;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#clone()
		 */
		@Override
		public ImageBenchmarkInfo clone() {
			// Every field except mpps is copied; the clone has mpps 0 until calcMPPS() is called
			// on it.
			ImageBenchmarkInfo o = new ImageBenchmarkInfo();
			o.durationPerfectlyClear_apply = durationPerfectlyClear_apply;
			o.imageHeightProcessed = imageHeightProcessed;
			o.imageWidthProcessed = imageWidthProcessed;
			o.duration_total = duration_total;
			o.durationAndroid_decodeImage = durationAndroid_decodeImage;
			o.durationAndroid_encodeImage = durationAndroid_encodeImage;
			o.durationPerfectlyClear_precalc = durationPerfectlyClear_precalc;

			o.imageWidthProcessed = imageWidthProcessed;
			o.imageHeightProcessed = imageHeightProcessed;
			o.imageWidthPrecalc = imageWidthPrecalc;
			o.imageHeightPrecalc = imageHeightPrecalc;
			o.imageWidthOriginal = imageWidthOriginal;
			o.imageHeightOriginal = imageHeightOriginal;

			o.durationAndroid_decodePrecalc = durationAndroid_decodePrecalc;
			o.failed = failed;
			o.filename = filename;

			return o;
		}

		/**
		 * Calls calcMPPS() on each input, which overwrites that input's mpps, then sums every
		 * field and divides by the count. Long and int fields use integer division, so durations
		 * of 100 and 101 ms average to 100. Failed entries are included. An empty collection
		 * returns null, while a null collection returns an all-zero entry with failed false.
		 */
		public static ImageBenchmarkInfo getAverage(Collection<ImageBenchmarkInfo> infos) {
			int c = 0;
			ImageBenchmarkInfo avg = new ImageBenchmarkInfo();
			avg.failed = false;
			if (infos != null) {
				for (ImageBenchmarkInfo b : infos) {
					b.calcMPPS();
					c++;
					avg.duration_total += b.duration_total;
					avg.durationAndroid_decodeImage += b.durationAndroid_decodeImage;
					avg.durationAndroid_decodePrecalc += b.durationAndroid_decodePrecalc;
					avg.durationAndroid_encodeImage += b.durationAndroid_encodeImage;
					avg.durationPerfectlyClear_apply += b.durationPerfectlyClear_apply;
					avg.durationPerfectlyClear_precalc += b.durationPerfectlyClear_precalc;
					avg.imageHeightOriginal += b.imageHeightOriginal;
					avg.imageHeightPrecalc += b.imageHeightPrecalc;
					avg.imageHeightProcessed += b.imageHeightProcessed;
					avg.imageWidthOriginal += b.imageWidthOriginal;
					avg.imageWidthPrecalc += b.imageWidthPrecalc;
					avg.imageWidthProcessed += b.imageWidthProcessed;
					avg.mpps += b.mpps;

				}

				if (c == 0) {
					avg = null;
				} else {
					avg.duration_total /= c;
					avg.durationAndroid_decodeImage /= c;
					avg.durationAndroid_decodePrecalc /= c;
					avg.durationAndroid_encodeImage /= c;
					avg.durationPerfectlyClear_apply /= c;
					avg.durationPerfectlyClear_precalc /= c;
					avg.imageHeightOriginal /= c;
					avg.imageHeightPrecalc /= c;
					avg.imageHeightProcessed /= c;
					avg.imageWidthOriginal /= c;
					avg.imageWidthPrecalc /= c;
					avg.imageWidthProcessed /= c;
					avg.mpps /= c;

				}

			}
			return avg;
		}

	}

	/**
	 * Processes a single image on the thread pool and records its benchmark values.
	 */
	private class ImageEncode implements Runnable {

		private MediaStoreImageInfo mImg;
		private File mImgFile;
		private File mTargetFile;
		private ImageBenchmarkInfo mBenchmarkInfo;
		/**
		 * Built in the constructor, so it is created on the thread that calls process(), not on a
		 * pool thread.
		 */
		private PerfectlyClearPro mPerfectlyClearPro;

		private PerfectlyClearSettings mSettings;
		private static final boolean mFreeAndStore = false;
		private boolean mSuccess;
		private int mImageIndex;

		public ImageEncode(MediaStoreImageInfo img) {
			mImg = img;
			mPerfectlyClearPro = new PerfectlyClearPro(img.getFilename());
		}

		@Override
		public void run() {
			// The total time covers everything from the start of run() up to just after the done
			// notification.
			long totalStart = System.currentTimeMillis();
			mImgFile = new File(mImg.getFilename());

			new PCSettingsImageLookup(mImgFile);

			mPerfectlyClearPro.setSettings(mSettings);

			mBenchmarkInfo = new ImageBenchmarkInfo();
			mBenchmarkInfo.filename = mImg.getFilename();
			mBenchmarkValues.add(mBenchmarkInfo);

			// The index is taken only when the task actually starts, so it reflects start order
			// across the pool's threads.
			mImageIndex = getNextImageIndex();

			if (mBatchSettings.generatePreviewBitmaps) {
				createPreviewImages();
			}
			notifyImageStart(this);

			IntPointer width = new IntPointer();
			IntPointer height = new IntPointer();
			// decodeBitmapSize fills the two IntPointers; if the size cannot be read they stay at
			// a value that is not positive, and the check below marks the image as failed.
			WDYBitmapFactory.getBitmapFactory().decodeBitmapSize(mImgFile, width, height);
			mBenchmarkInfo.imageHeightOriginal = height.val;
			mBenchmarkInfo.imageWidthOriginal = width.val;
			// An image whose size can not be read is a failure; both lists are filled under the
			// same lock that counts the finished images.
			mSuccess = width.val > 0 && height.val > 0;
			synchronized (BatchProcessor.this) {
				if (mSuccess) {
					mImagesSuccedToProcess.add(new ProcessedImage());
				} else {
					mImagesFailedToProcess.add(mImg);
				}
			}

			// The completion is counted here, and this call may also post onFinished.
			notifyImageDone(this);

			// Written after the done and finish notifications have been posted.
			mBenchmarkInfo.duration_total = System.currentTimeMillis() - totalStart;

		}

		/**
		 * Preview generation; currently does nothing.
		 */
		private void createPreviewImages() {
		}

	}

	/**
	 * Snapshot sent with each callback. currentImage is the 1-based start index, and clone()
	 * copies the image reference rather than the image.
	 */
	public static class Progress implements Cloneable {
		/** index of the image currently processed */
		public int currentImage;
		/** the total number of images to process */
		public int totalImages;
		/** this is the current image processed */
		public MediaStoreImageInfo image;

		@Override
		public Progress clone() {
			Progress o = new Progress();
			o.currentImage = this.currentImage;
			o.totalImages = this.totalImages;
			o.image = this.image;
			return o;
		}
	}

}
