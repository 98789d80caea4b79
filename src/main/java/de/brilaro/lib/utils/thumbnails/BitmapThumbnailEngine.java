/*
 * Produces thumbnails for image lookups, keeps them in a blob store and loads them into thumbnails
 * or into returned bitmaps. On the asynchronous path, loadOrCreateThumbnail(thumbnail, ...) first
 * tries loadInThread, which queues pageBitmap on the preview pool when the store already has the
 * lookup. Otherwise generateAndLoadThumbnails queues a GenThumbJobExecuter that runs the generator
 * for the lookup's type, persists the output and then pages it in. Two synchronized key sets gate
 * pageBitmap so that dropped or superseded requests do nothing, and finished bitmaps reach the
 * thumbnail through a main-looper Handler. The overloads loadOrCreateThumbnail(lookup, bitmap) and
 * createThumbnail do their work on the caller's thread.
 */
package de.brilaro.lib.utils.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.android.graphics.SkiaBitmap;
import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.concurrent.LimitedFixedThreadPoolExecutor;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.LogFactory;
import de.brilaro.lib.utils.SystemUtils;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.io.FSBlobStore;
import de.brilaro.lib.utils.thread.ThreadFactoryCustomPri;
import de.brilaro.lib.utils.thumbnails.vfs.IVirtualImageFileProvider;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

public class BitmapThumbnailEngine implements WDYBitmapThumbnailEngine {
	/**
	 * Each of the three pools below is created with this many threads.
	 */
	private static final int THREAD_COUNT = SystemUtils.PROCESSORS;
	private boolean mClosed = false;
	/**
	 * Executors.newFixedThreadPool queues in arrival order; loadOrCreateThumbnail uses this pool
	 * when processFirst is false.
	 */
	private ThreadPoolExecutor m_serviceLiLo = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(THREAD_COUNT,
					new ThreadFactoryCustomPri("SimpleThumbnailExecutionEngine_lilo", 5));

	/**
	 * Used for generator jobs when processFirst is true.
	 */
	private LimitedFixedThreadPoolExecutor m_serviceLiFo = new LimitedFixedThreadPoolExecutor(
			THREAD_COUNT, 200, new ThreadFactoryCustomPri("SimpleThumbnailExecutionEngine_lifo", 5));
	/**
	 * Used only by loadInThread, for paging already stored thumbnails.
	 */
	private LimitedFixedThreadPoolExecutor m_serviceLiFoPreview = new LimitedFixedThreadPoolExecutor(
			THREAD_COUNT, 100, new ThreadFactoryCustomPri(
					"SimpleThumbnailExecutionEngine_lifopreview", 5));

	/**
	 * Keys from computeHash for generator jobs still in flight; a job or paging step whose key is
	 * gone returns without work. Synchronized, because several pool threads touch them.
	 */
	private Set<Integer> _pendingGeneratorRequests = Collections.synchronizedSet(new HashSet<Integer>());
	/**
	 * Keys of preview paging jobs that loadInThread has queued; pageBitmap goes on only if its key
	 * is in this set or in _pendingGeneratorRequests.
	 */
	private Set<Integer> m_pendingAsyncFastLookups = Collections.synchronizedSet(new HashSet<Integer>());
	private HashMap<Integer, BitmapGenerator> mGeneratorsForType = new HashMap<Integer, BitmapGenerator>();
	/**
	 * Stands in for any source that decodes to null; the engine never recycles it because it is
	 * shared across requests.
	 */
	private ManagedBitmap _failImage;
	/**
	 * Lookups take the first generator whose type equals the lookup's image type.
	 */
	private List<BitmapGenerator> _bmapGenerators;

	private FSBlobStore mBlobStore;

	/**
	 * Bitmaps are handed to thumbnails through this handler, so setBitmap and the recycling of the
	 * old bitmap run on the main thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mUseEXIFOnSlowDevices;

	private IVirtualImageFileProvider mSmartFileProvider;

	/**
	 * When true, an OutOfMemoryError triggers System.gc() and a recursive retry in
	 * executeGeneratorsOnImage and runBitmapGenerator.
	 */
	private boolean mAutoOOMBlocker = true;

	/**
	 * Set to true after an optional generator hits an OOM; from then on runBitmapGenerator passes
	 * mOptionalGeneratorsLock to each optional generator.
	 */
	private boolean mLockOptionalGenerators = false;

	private ReentrantLock mOptionalGeneratorsLock = new ReentrantLock();

	public static class SimpleThumbnailEngineSettings {
		public FSBlobStore blobStore;
		public IVirtualImageFileProvider fileProvider;
		public boolean useEXIFOnSlowDevices;
		public int failIMGResId;
		public List<BitmapGenerator> bitmapGenerators;
	}

	/**
	 * The fail image is decoded from failIMGResId once, here, and the generator list from the
	 * settings is kept as the same reference.
	 */
	public BitmapThumbnailEngine(Context ctx, SimpleThumbnailEngineSettings settings) {
		mBlobStore = settings.blobStore;

		mUseEXIFOnSlowDevices = settings.useEXIFOnSlowDevices;
		mSmartFileProvider = settings.fileProvider;
		_bmapGenerators = settings.bitmapGenerators;
		_failImage = WDYBitmapFactory.getBitmapFactory().decodeResource(ctx.getResources(),
				settings.failIMGResId, "ThumbnailExecutionEngine._failImage");
	}

	/**
	 * Returns the first generator with a matching type, or null when none matches.
	 */
	@Override
	public BitmapGenerator getGeneratorByType(int type) {
		BitmapGenerator toret = null;
		for (BitmapGenerator generator : _bmapGenerators) {
			if (generator.getGeneratorType() == type) {
				toret = generator;
				break;
			}
		}
		return toret;
	}

	@Override
	public void destroy() {

	}

	@Override
	public void cancelAllPendingProcesses() {

	}

	@Override
	public void cancelPendingProcess(BitmapThumbnail t) {

	}

	/**
	 * Combines thumbnail and lookup, so the same lookup requested for two thumbnails usually gets
	 * different keys. Example: thumbnail hash 10 and lookup hash 5 give 10*31+5 = 315. Overflow
	 * wraps silently.
	 */
	private int computeHash(BitmapThumbnail t, GenericImageLookup il) {
		return t.hashCode() * 31 + il.hashCode();
	}

	/**
	 * Returns true only when a stored thumbnail was found and paging was queued. It returns false
	 * when the engine is closed or when generation had to be queued instead.
	 */
	@Override
	public boolean loadOrCreateThumbnail(BitmapThumbnail t, boolean instantLoading,
			boolean processFirst) {
		if (mClosed) {
			Log.w(getClass(), "the engine has been already destroyed, ignoring this loadImage request");
			return false;
		}

		final ThreadPoolExecutor executor = processFirst ? m_serviceLiFo : m_serviceLiLo;
		boolean res = loadInThread(t);
		if (!res) {
			// load or generate thumbnail via the bitmapgenerator
			generateAndLoadThumbnails(t, executor);
		}
		return res;
	}

	/**
	 * The lookup is cloned so the job keeps the coordinate it was asked for and can detect that
	 * the thumbnail has since been pointed at another image. The key is added before execute, so
	 * the job finds it.
	 */
	private void generateAndLoadThumbnails(final BitmapThumbnail t,
			final ExecutorService service) {
		final GenericImageLookup imgLookup = t.getImageLookup().clone();
		final int hashCode = computeHash(t, imgLookup);
		_pendingGeneratorRequests.add(hashCode);
		resetThumbnail(t);

		GenThumbJobExecuter job = new GenThumbJobExecuter(imgLookup, hashCode, t);
		service.execute(job);
	}

	/**
	 * Holds the thumbnail weakly, so a queued job does not keep a discarded thumbnail alive.
	 */
	private class GenThumbJobExecuter implements Runnable {

		private GenericImageLookup imgLookup;
		private int hashCode;
		private WeakReference<BitmapThumbnail> t;

		public GenThumbJobExecuter(GenericImageLookup imgLookup, int hashCode, BitmapThumbnail t) {
			this.imgLookup = imgLookup;
			this.hashCode = hashCode;
			this.t = new WeakReference<BitmapThumbnail>(t);
		}

		@Override
		public void run() {
			BitmapThumbnail safeAccesThumbnail = t.get();
			if (safeAccesThumbnail != null) {
				try {
					if (!_pendingGeneratorRequests.contains(hashCode)) {
						return;
					}
					if (!safeAccesThumbnail.getImageLookup().equals(imgLookup)) {
						// no longer requested image
						return;
					}
					// pageBitmap runs inside executeGeneratorsOnImage, before the finally below
					// removes the key, so its own key check still passes.
					final Runnable prioReadyJob = new Runnable() {
						@Override
						public void run() {
							BitmapThumbnail safeAccesThumbnail = t.get();
							pageBitmap(safeAccesThumbnail, imgLookup, hashCode);
						}
					};

					executeGeneratorsOnImage(imgLookup, prioReadyJob);
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// The key is removed on every outcome, including exceptions such as a
					// non-square generator size.
					_pendingGeneratorRequests.remove(hashCode);
				}
			} else {
				// The thumbnail has been collected, so only the key has to be released.
				_pendingGeneratorRequests.remove(hashCode);
			}
		}

	}

	private Bitmap.Config getNeededConfig(GenericImageLookup il) {
		return Bitmap.Config.ARGB_8888;
	}

	private void resetThumbnail(BitmapThumbnail t) {
	}

	/**
	 * Reads the stored thumbnail's size and type from one stream, then reads the pixels through a
	 * second channel into a reused or newly created bitmap, and posts the result to the main
	 * thread. Every Throwable is logged and swallowed.
	 */
	private void pageBitmap(final BitmapThumbnail thumbnail, GenericImageLookup imgLookup,
			int lookupHashCode) {
		try {
			if (thumbnail == null) {
				return;
			}
			if (imgLookup == null) {
				return;
			}
			// The key is gone once the owning job finished or was dropped, so a late paging step
			// stops here.
			if (!(_pendingGeneratorRequests.contains(lookupHashCode) || m_pendingAsyncFastLookups
					.contains(lookupHashCode))) {
				return;
			}
			if (!thumbnail.getImageLookup().equals(imgLookup)) {
				// no longer requested image
				return;
			}

			InputStream data = mBlobStore.read(imgLookup);

			if (data == null) {
				Log.w(getClass(), "blobstore has no data for me ");
				return;
			}

			BitmapProperties options = new BitmapProperties();
			try {
				// decodeSize fills outWidth, outHeight and outType; the stream is closed whether
				// or not decoding succeeds.
				SkiaBitmap.decodeSize(options, data);
			} finally {
				mBlobStore.close(data);
			}

			Bitmap currentBitmap = null;
			final Bitmap mFRef = thumbnail.getBitmap();
			Bitmap oldBitmap = mFRef;
			if (oldBitmap != null) {
				int oldBmWidth = oldBitmap.getWidth();
				int oldBmHeight = oldBitmap.getHeight();
				int oldType = SkiaBitmap.getType(oldBitmap.getConfig());
				// The old bitmap is reused only when width, height and type all match. For
				// example, a 128x128 bitmap is reused for a stored 128x128 image of the same type,
				// while a 96x128 one causes a new allocation.
				if (oldBmWidth == options.outWidth && oldBmHeight == options.outHeight
						&& oldType == options.outType) {
					currentBitmap = oldBitmap;
					Log.d(getClass(), "can just reuse bitmap");
				} else {
					currentBitmap = null;
				}
			}

			// Old bitmap is still shown by the thumbnail until setBitmap runs, so it is recycled
			// on the main looper only after the posted setBitmap.
			if (currentBitmap == null) {
				// create new bitmap
				currentBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight,
						SkiaBitmap.getConfig(options.outType));
			}

			SkiaBitmap skBitmap = new SkiaBitmap(currentBitmap);
			// The first stream was closed after reading the header, so the pixels come through a
			// freshly opened channel.
			ReadableByteChannel fc = mBlobStore.readNIO(imgLookup);
			try {
				skBitmap.read(fc);
			} finally {
				mBlobStore.close(fc);
			}

			// notifyPixelsChanged is called only on SDK 11 and later.
			if (APIAbstractionLayer.SDK_CURRENT >= 11) {
				skBitmap.notifyPixelsChanged();
			}

			final Bitmap bmp = currentBitmap;

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					thumbnail.setBitmap(bmp);
					// When the bitmap was reused, mFRef is the very bitmap just set, so it must
					// not be recycled.
					if (mFRef != null && mFRef != bmp) {
						mFRef.recycle();
					}
				}
			});
		} catch (Throwable t) {
			Log.e(getClass(), t, "failed to load image");
		}
	}

	/**
	 * Queues paging only when the store has the lookup and the engine is open. The key is added
	 * before execute and removed in the job's finally, whatever pageBitmap does.
	 */
	private boolean loadInThread(final BitmapThumbnail t) {
		boolean result = false;
		if (mBlobStore.exists(t.getImageLookup()) && !mClosed) {
			final GenericImageLookup imgLookup = t.getImageLookup().clone();
			final int hashCode = computeHash(t, imgLookup);
			m_pendingAsyncFastLookups.add(hashCode);
			resetThumbnail(t);

			final WeakReference<BitmapThumbnail> thumb = new WeakReference<BitmapThumbnail>(t);
			m_serviceLiFoPreview.execute(new Runnable() {
				@Override
				public void run() {
					BitmapThumbnail safeAccess = thumb.get();
					try {
						pageBitmap(safeAccess, imgLookup, hashCode);
					} finally {
						m_pendingAsyncFastLookups.remove(hashCode);
					}
				}
			});
			result = true;
		}
		return result;
	}

	/**
	 * Picks the generator for the lookup's type, loads a square source scaled to that generator's
	 * size, runs it via runBitmapGenerator, recycles the source and finally runs the callback. If
	 * no generator applies, the callback runs at once so that any stored image is still paged.
	 */
	private void executeGeneratorsOnImage(GenericImageLookup lkp, Runnable prioReadyCallback) {
		final long stime = System.currentTimeMillis();
		String id = lkp.getFilename();
		BitmapGenerator bitGen = null;

		final int constraintGeneratorType = lkp.getImageType();

		if (_bmapGenerators == null || _bmapGenerators.size() == 0) {
			throw new IllegalStateException(
					"No generators have been set, please setup me properly");
		}

		// pick the generator for the lookup's type, unless its thumbnail already exists
		int s = _bmapGenerators.size();
		for (int i = 0; i < s; i++) {
			BitmapGenerator bgen = _bmapGenerators.get(i);
			if (bgen.getGeneratorType() == constraintGeneratorType) {
				// A stored entry under the lookup's hash code counts as already generated, and the
				// loop stops at the first type match either way.
				if (!mBlobStore.exists(lkp.hashCode())) {
					bitGen = bgen;
				}
				break;
			}
		}

		if (bitGen == null) {
			LogFactory.getRootLogger().w(
					getClass(),
					" either no such generator or just right before I was told to generate thumbnails for "
							+ id + " but every thumbnail was generated yet.");
			prioReadyCallback.run();

			return;
		}

		final boolean needsHighQuality = bitGen.needsHighQuality();
		Bitmap.Config baseConfig = bitGen.getSourceBitmapConfig();
		IntPointer w = new IntPointer();
		IntPointer h = new IntPointer();
		bitGen.getNeededSourceBitmapSize(w, h);
		// The generator must ask for a square source: 256x256 passes, while 256x192 throws. The
		// exception ends the job before the callback runs.
		if (w.val != h.val) {
			throw new IllegalArgumentException(
					"I can only guarantee a quadratic maximum based image, "
							+ "but not this specific format, check your approach");
		}
		int maxWidthHeight = w.val;

		ManagedBitmap src = null;
		boolean needsLowMem = false;
		try {
			if (needsHighQuality) {
				src = BitmapGenerator.loadScaledBitmap(mSmartFileProvider, id, maxWidthHeight,
						baseConfig, true, needsLowMem);
			} else {
				src = BitmapGenerator.loadFastestScaled(mSmartFileProvider, id, maxWidthHeight,
						baseConfig, mUseEXIFOnSlowDevices);
			}

			// A source that cannot be decoded is replaced by the fail image, which the generator
			// then processes and the engine persists.
			if (src == null) {
				LogFactory.getRootLogger().w(getClass(),
						"Can't decode the image " + id);
				src = _failImage;
			}
		} catch (OutOfMemoryError oom) {
			Log.e(getClass(), oom, "can't load pyramid source file, will try again");
			if (mAutoOOMBlocker) {
				System.gc();
				executeGeneratorsOnImage(lkp, prioReadyCallback);

				return;
			}
		}
		// have base image, can now execute the generators
		runBitmapGenerator(bitGen, lkp, src);
		// and the base image should finally be recycled
		if (src != _failImage) {
			src.recycle();
		}

		long needed = System.currentTimeMillis() - stime;
		Log.t(getClass(), "needed for bitgen: ", Long.valueOf(needed));

		prioReadyCallback.run();
	}

	/**
	 * Runs one generator on the source and persists its bitmap under the lookup. Optional
	 * generators, those not needing immediate generation, share a lock once locking is enabled. An
	 * OOM in an optional generator with the blocker on enables locking, collects garbage and
	 * retries. Other errors are logged, and nothing is persisted for that run.
	 */
	private void runBitmapGenerator(BitmapGenerator g, GenericImageLookup lkp, ManagedBitmap src) {
		try {
			BitmapGenerator.GeneratorOptions options = new BitmapGenerator.GeneratorOptions();
			if (!g.needsImmediateGeneration() && mLockOptionalGenerators) {
				options.processingLock = mOptionalGeneratorsLock;
			}
			// The source loaded by executeGeneratorsOnImage was already checked to be square.
			options.noQuadratic = true; // already quadratic

			GeneratorResult res = g.generateBitmap(src, options);
			bitmapPersist(res.getBitmap().getBitmap(), lkp);
			//recycle the proposal
			if (src != res.getBitmap()) {
				res.getBitmap().recycle();
			}
		} catch (OutOfMemoryError oom) {
			if (!g.needsImmediateGeneration() && mAutoOOMBlocker) {
				Log.e(getClass(), oom, "Got an OOM for an optional BitmapGenerator, "
						+ "will try to use locks in the future to prevent this and will re-run the current one");
				mLockOptionalGenerators = true;
				System.gc();
				runBitmapGenerator(g, lkp, src);
			}
		} catch (Throwable t) {
			// just got an error for one bitmap generator, report it but don't crash the service
			LogFactory.getRootLogger().d(getClass(),
					"error when executing the bitmapgenerator " + g);
			t.printStackTrace();
		}
	}

	/**
	 * Same search as getGeneratorByType, keyed by the lookup's image type; returns null when no
	 * generator matches.
	 */
	private BitmapGenerator getGenerator(GenericImageLookup lookup) {
		BitmapGenerator bitGen = null;
		int s = _bmapGenerators.size();
		for (int i = 0; i < s; i++) {
			BitmapGenerator bgen = _bmapGenerators.get(i);
			if (bgen.getGeneratorType() == lookup.getImageType()) {
				bitGen = bgen;
				break;
			}
		}
		return bitGen;
	}

	/**
	 * @param gen
	 *            the generator
	 * @param lookup
	 *            coordinate to resolve the image
	 * @return wrapping bitmap which needs to be recycled if its not of the same object as the src
	 */
	private Bitmap executeGenerator(BitmapGenerator gen, GenericImageLookup lookup) {
		final boolean needsHighQuality = gen.needsHighQuality();
		Bitmap.Config baseConfig = gen.getSourceBitmapConfig();
		IntPointer w = new IntPointer();
		IntPointer h = new IntPointer();
		gen.getNeededSourceBitmapSize(w, h);

		// Unlike the asynchronous path, a non-square request is allowed and its larger side is
		// used: 256x192 loads at 256.
		int maxWidthHeight = Math.max(w.val, h.val);

		String fname = lookup.getFilename();
		ManagedBitmap src = null;
		boolean needsLowMem = false;
		try {
			if (needsHighQuality) {
				src = BitmapGenerator.loadScaledBitmap(mSmartFileProvider, fname, maxWidthHeight,
						baseConfig, true, needsLowMem);
			} else {
				src = BitmapGenerator.loadFastestScaled(mSmartFileProvider, fname, maxWidthHeight,
						baseConfig, mUseEXIFOnSlowDevices);
			}
			if (src == null) {
				LogFactory.getRootLogger().w(getClass(), "Can't decode the image " + fname);
				src = _failImage;
			}
		} catch (OutOfMemoryError e) {
			// Without a source there is nothing to generate, so the shared fail image's bitmap is
			// returned.
			System.gc();
			return _failImage.getBitmap();
		}

		try {
			BitmapGenerator.GeneratorOptions options = new BitmapGenerator.GeneratorOptions();
			options.noQuadratic = true;
			GeneratorResult res = gen.generateBitmap(src, options);
			return res.getBitmap().getBitmap();
		} catch (OutOfMemoryError e) {
			// fall back to the fail image
		} catch (Throwable t) {
			// just got an error for one bitmap generator, report it but don't crash the service
			LogFactory.getRootLogger().d(getClass(),
					"error when executing the bitmapgenerator " + gen);
			t.printStackTrace();
		}

		// Reached only after generation failed; the source is released, and the fail image stands
		// in as the result.
		if (src != _failImage) {
			src.recycle();
		}
		return _failImage.getBitmap();
	}

	/**
	 * Runs the generator on a caller-supplied bitmap wrapped as a ManagedBitmap. On any error it
	 * returns the fail image's bitmap instead of throwing.
	 */
	private Bitmap executeGenerator(BitmapGenerator gen, Bitmap src) {
		try {
			BitmapGenerator.GeneratorOptions options = new BitmapGenerator.GeneratorOptions();
			options.noQuadratic = true;
			GeneratorResult res = gen.generateBitmap(WDYBitmapFactory.getBitmapFactory()
					.wrapBitmap(src, false, "exec gen"), options);
			return res.getBitmap().getBitmap();
		} catch (OutOfMemoryError e) {
			// fall back to the fail image
		} catch (Throwable t) {
			// just got an error for one bitmap generator, report it but don't crash the service
			LogFactory.getRootLogger().d(getClass(),
					"error when executing the bitmapgenerator " + gen);
			t.printStackTrace();
		}

		return _failImage.getBitmap();
	}

	@Override
	public boolean thumbnailExists(GenericImageLookup lookup) {
		return mBlobStore.exists(lookup);
	}

	/**
	 * Serializes the bitmap through SkiaBitmap into the store's channel for the lookup. Failures
	 * are only logged, so callers cannot tell whether anything was stored.
	 */
	private void bitmapPersist(Bitmap bmp, GenericImageLookup lookup) {

		try {
			WritableByteChannel channel = mBlobStore.writeNIO(lookup);
			try {
				SkiaBitmap skBitmap = new SkiaBitmap(bmp);
				skBitmap.write(channel);
			} finally {
				mBlobStore.close(channel);
			}
		} catch (Exception e) {
			Log.e(getClass(), e, "can't bitmapPersist");
		}
	}

	/**
	 * Synchronous counterpart of pageBitmap. Here a non-matching reuse candidate is recycled at
	 * once, and null is returned when the store has no data or reading fails.
	 */
	private Bitmap bitmapLoad(Bitmap bmp, GenericImageLookup imgLookup) {
		Bitmap currentBitmap = null;
		try {
			InputStream data = mBlobStore.read(imgLookup);

			if (data == null) {
				Log.w(getClass(), "blobstore has no data for me ");
				return null;
			}

			BitmapProperties options = new BitmapProperties();
			try {
				SkiaBitmap.decodeSize(options, data);
			} finally {
				mBlobStore.close(data);
			}

			Bitmap oldBitmap = bmp;
			if (oldBitmap != null) {
				int oldBmWidth = oldBitmap.getWidth();
				int oldBmHeight = oldBitmap.getHeight();
				int oldType = SkiaBitmap.getType(oldBitmap.getConfig());
				if (oldBmWidth == options.outWidth && oldBmHeight == options.outHeight
						&& oldType == options.outType) {
					currentBitmap = oldBitmap;
					Log.d(getClass(), "can just reuse bitmap");
				} else {
					currentBitmap = null;
					if (oldBitmap != null) {
						oldBitmap.recycle();
					}
				}
			}

			if (currentBitmap == null) {
				// create new bitmap
				currentBitmap = Bitmap.createBitmap(options.outWidth, options.outHeight,
						SkiaBitmap.getConfig(options.outType));
			}

			SkiaBitmap skBitmap = new SkiaBitmap(currentBitmap);
			ReadableByteChannel fc = mBlobStore.readNIO(imgLookup);
			try {
				skBitmap.read(fc);
			} finally {
				mBlobStore.close(fc);
			}

			if (APIAbstractionLayer.SDK_CURRENT >= 11) {
				skBitmap.notifyPixelsChanged();
			}

		} catch (Exception e) {
			Log.e(getClass(), e, "can't bitmapLoad");
			return null;
		}
		return currentBitmap;
	}

	/**
	 * creates or reuses the bitmap and checks if the thumbnail must be regenerated, if not the
	 * persisted image will get decoded to the bitmap
	 * 
	 * @param lookup
	 *            required and valid thumbnail coordinate
	 * @param bmpToRec
	 *            reuse candidate
	 */
	@Override
	public Bitmap loadOrCreateThumbnail(GenericImageLookup lookup, Bitmap bmpToRec) {
		if (lookup == null) {
			throw new IllegalArgumentException("lookup may not be null");
		}

		// The result may be the fail image's shared bitmap, which the engine keeps using for later
		// failures.
		final Bitmap bmp;
		if (thumbnailExists(lookup)) {
			bmp = bitmapLoad(bmpToRec, lookup);
		} else {
			// create it first synchronously
			BitmapGenerator gen = getGenerator(lookup);
			if (gen == null) {
				throw new IllegalArgumentException("There is no BitmapGenerator for the type "
						+ lookup.getImageType());
			}
			// Here bmpToRec is not reused, and whatever the generator returns, including the fail
			// image's bitmap, is persisted under the lookup.
			bmp = executeGenerator(gen, lookup);
			// persist
			bitmapPersist(bmp, lookup);
		}
		return bmp;
	}

	/**
	 * Generates from the caller's bitmap and persists the result; after a generator error, the
	 * fail image's bitmap is what gets persisted and returned.
	 */
	@Override
	public Bitmap createThumbnail(GenericImageLookup lookup, Bitmap bmp) {
		BitmapGenerator gen = getGenerator(lookup);
		if (gen == null) {
			throw new IllegalArgumentException("There is no BitmapGenerator for the type "
					+ lookup.getImageType());
		}
		Bitmap res = executeGenerator(gen, bmp);
		bitmapPersist(res, lookup);
		return res;
	}

	@Override
	public void setBitmapLoader(BitmapLoader bitmapLoader) {

	}

	@Override
	public void setBitmapStore(BitmapStore bitmapStore) {

	}

	@Override
	public void setBitmapGenerators(List<BitmapGenerator> bitmapGenerator) {

	}

}
