/*
 * Serves thumbnail requests by first reading the ImageVolumeStore cache, either on the caller's
 * thread or on a preview pool, and otherwise queuing generation on one of two pools chosen by
 * processFirst. Generation decodes the source image once at the largest needed size, runs each
 * needed BitmapGenerator on it and stores the results, then reloads the thumbnail's bitmap from
 * the store and posts loadingFinished to the main looper. Two hash sets of request keys, each
 * built from a thumbnail and its lookup, act as cancellation tokens: jobs check their key before
 * working and remove it when done. After destroy() the pools and store are shut down and loadImage
 * returns false.
 */
package de.brilaro.lib.utils.thumbnails;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import de.brilaro.lib.concurrent.LimitedFixedThreadPoolExecutor;
import de.brilaro.lib.concurrent.SingleJobQueueExecutor;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.LogFactory;
import de.brilaro.lib.utils.SystemUtils;
import de.brilaro.lib.utils.image.ManagedBitmap;
import de.brilaro.lib.utils.image.WDYBitmapFactory;
import de.brilaro.lib.utils.thread.ThreadFactoryCustomPri;
import de.brilaro.lib.utils.thumbnails.vfs.IVirtualImageFileProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Die klasse implementiert die thumbnaile engine
 *
 */
public class ThumbnailEngine implements WDYThumbnailExecutionEngine
{
	private static final boolean SHOW_DEBUG = false;

	/**
	 * Start of a burst of generation requests; set by updateStartTime when the pending set is
	 * empty and read by endmeasure once it empties again.
	 */
	private long mStarttime;

	private static final int THREAD_COUNT = SystemUtils.PROCESSORS;

	/**
	 * thread zum generieren und laden der thumbnails
	 */
	private ThreadPoolExecutor m_serviceLiLo = (ThreadPoolExecutor) Executors.newFixedThreadPool(
		THREAD_COUNT, new ThreadFactoryCustomPri("ThumbnailExecutionEngine_lilo", 5));
	/**
	 * thread zum generieren und laden der thumbnails
	 */
	private LimitedFixedThreadPoolExecutor m_serviceLiFo = new LimitedFixedThreadPoolExecutor(THREAD_COUNT, 200,
		new ThreadFactoryCustomPri("ThumbnailExecutionEngine_lifo", 5));
	/**
	 * Thread zum Laden der Previews die aus dem Cache geladen werden sollen.
	 */
	private LimitedFixedThreadPoolExecutor m_serviceLiFoPreview = new LimitedFixedThreadPoolExecutor(THREAD_COUNT, 100,
		new ThreadFactoryCustomPri("ThumbnailExecutionEngine_lifopreview", 5));

	/**
	 * Hier wird gespeichert welche thumbnailrequests schon angefragt wurden.
	 * die korrespondierenden Anfragen sollen es nich doppelt in den
	 * thumbnailservice schaffen. Gespeichert wird der Hash aus dem
	 * Thumbnail-Objekt und seinem ImageLookup
	 */
	private HashSet<Integer> _pendingGeneratorRequests = new HashSet<Integer>();
	// zum blockieren eines thumbnails bei einem asynchronen cacheprocess
	private HashSet<Integer> m_pendingAsyncFastLookups = new HashSet<Integer>();

	private ImageVolumeStore _imStore;
	private List<BitmapGenerator> _bmapGenerators;

	private ReentrantLock _lookupLock = new ReentrantLock();
	private ReentrantLock _processLock = new ReentrantLock();
	/**
	 * Serializes the asynchronous cache reads queued by loadInThread, so only one preview-pool job
	 * reads from the store at a time.
	 */
	private ReentrantLock _readLock = new ReentrantLock();

	/**
	 * Set by destroy; loadImage then rejects requests and loadInThread queues nothing.
	 */
	private boolean mClosed = false;
	/**
	 * Built in the constructor with put, so a later generator with the same type replaces an
	 * earlier one, whereas getGeneratorByType scans the list and returns the first match.
	 */
	private HashMap<Integer, BitmapGenerator> mGeneratorsForType = new HashMap<Integer, BitmapGenerator>();
	private IVirtualImageFileProvider mSmartFileProvider;
	private Context mContext;
	private PreviewInMemoryExecutor mInMemoryPreviewExecutor = new PreviewInMemoryExecutor();
	/**
	 * Decoded once in the constructor and used as the source when an image cannot be decoded;
	 * executeGeneratorsOnImage does not recycle it because every such request shares it.
	 */
	private ManagedBitmap _failImage;
	/**
	 * Bound to the main looper so every loadingFinished callback posted through it runs on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mUseEXIFOnSlowDevices;
	/**
	 * When true, an OutOfMemoryError triggers System.gc() and a retry instead of giving up.
	 */
	private boolean mAutoOOMBlocker = true;
	/**
	 * Switched to true after the first OOM in an optional generator and not reset, so from then on
	 * every optional generator receives mOptionalGeneratorsLock in its options.
	 */
	private boolean mLockOptionalGenerators = false;
	private ReentrantLock mOptionalGeneratorsLock = new ReentrantLock();

	public static class ThumbnailEngineParams
	{
		public boolean useEXIFPreviewOnSlowDevices;
		public IVirtualImageFileProvider virtualImageFileProvider;
		public ImageVolumeStoreSizeCalculator.IVSConfiguration imageVolumeStoreConfiguration;
		public int failedThumbnailImageResID;
	}

	/**
	 * Keeps the caller's generator list itself, and the store is built over the same list.
	 */
	public ThumbnailEngine(Context ctx, ThumbnailEngineParams params, List<BitmapGenerator> generators)
	{
		_imStore = new ImageVolumeStore(generators, params.imageVolumeStoreConfiguration);
		_bmapGenerators = generators;
		mSmartFileProvider = params.virtualImageFileProvider;
		mContext = ctx;
		mUseEXIFOnSlowDevices = params.useEXIFPreviewOnSlowDevices;
		_failImage = WDYBitmapFactory.getBitmapFactory().decodeResource(ctx.getResources(),
			params.failedThumbnailImageResID, "ThumbnailExecutionEngine._failImage");
		for (BitmapGenerator gen : generators)
		{
			mGeneratorsForType.put(gen.getGeneratorType(), gen);
		}
	}

	/**
	 * Linear scan that returns the first generator with a matching type, or null when none
	 * matches.
	 */
	@Override
	public BitmapGenerator getGeneratorByType(int type)
	{
		final int s = _bmapGenerators.size();

		for (int i = 0; i < s; i++)
			if (_bmapGenerators.get(i).getGeneratorType() == type) return _bmapGenerators.get(i);

		return null;
	}

	/**
	 * Picks the generators whose output is missing and that are either immediate or of the
	 * prioritized type, decodes the source once at the largest size they need, runs each on that
	 * source and stores the results. prioReadyCallback runs at the end, or at once when nothing is
	 * missing, and GenThumbJobExecuter uses it to reload the thumbnail.
	 */
	private void executeGeneratorsOnImage(String id, int priorizeType, Runnable prioReadyCallback)
	{
		long stime = System.currentTimeMillis();
		final int s = _bmapGenerators.size();

		if (s == 0) { throw new IllegalStateException("No generators have been set, please setup me properly"); }

		List<BitmapGenerator> neededGenerators = new ArrayList<BitmapGenerator>();

		boolean needsLowMem = false;
		boolean needsHighQuality = false;
		for (int i = 0; i < s; i++)
		{ // zuerst jedes generierte super schnell testen, ob es
			// evtl. schon fertig ist
			BitmapGenerator bgen = _bmapGenerators.get(i);

			ImageLookup tmp = new ImageLookup();
			tmp.setId(id);
			tmp.setImageType(bgen.getGeneratorType());
			// ein exists geht wesentlich schneller als ein load und ist
			// einfacher
			if (bgen.needsImmediateGeneration() || bgen.getGeneratorType() == priorizeType)
			{
				if (!_imStore.exists(tmp))
				{
					neededGenerators.add(bgen);
					// needsLowMem is set only when the prioritized generator is an optional one,
					// and it is passed through to the high quality decode.
					if (!bgen.needsImmediateGeneration())
					{
						needsLowMem = true;
					}
					if (needsHighQuality || bgen.needsHighQuality())
					{
						needsHighQuality = true;
					}
				}
			}
		}

		// Another job already produced every output; the callback still runs so the caller reloads
		// the thumbnail from the store.
		if (neededGenerators.size() == 0)
		{
			LogFactory.getRootLogger().w(getClass(),
				" just right before I was told to generate thumbnails for " + id + " but every thumbnail was generated yet.");
			prioReadyCallback.run();
			return; // du bist zu spat, es ist schon alles fertig
		}

		// Sorts by descending size: for sizes 64 and 256, compare(64, 256) returns 192, which is
		// positive, so 256 ends up first.
		Collections.sort(neededGenerators, new Comparator<BitmapGenerator>()
		{

			@Override
			public int compare(BitmapGenerator object1, BitmapGenerator object2)
			{
				// Rückgabe also positiv wenn objekt2 größer als objekt 1
				return (object2.getQuadraticThumbnailSize() - object1.getQuadraticThumbnailSize());
			}
		});

		// Am Anfang werden wir 16bit Farbtiefe verwenden
		final Bitmap.Config baseConfig = Bitmap.Config.RGB_565;
		ManagedBitmap src = null;

		// zuerst die maximalgröße bestimmen
		IntPointer w = new IntPointer();
		IntPointer h = new IntPointer();
		// 0 weil es das groesste ist
		neededGenerators.get(0).getNeededSourceBitmapSize(w, h);
		// Only square source sizes are supported; a generator that reports, say, 256x192 aborts
		// the whole request with this exception.
		if (w.val != h.val)
		{
			// Falls das mal jemand anders sagt müssten wir uns hier was
			// schlaueres ausdenken
			throw new IllegalArgumentException("I can only guarantee a quadratic maximum based image, "
				+ "but not this specific format, check your approach");
		}

		int maxWidthHeight = w.val;

		try
		{
			// A single selected generator that needs high quality forces the slower, full quality
			// decode for all of them.
			if (needsHighQuality)
			{
				src = BitmapGenerator.loadScaledBitmap(mSmartFileProvider, id, maxWidthHeight, baseConfig, true,
					needsLowMem);
			} else
			{
				src = BitmapGenerator
					.loadFastestScaled(mSmartFileProvider, id, maxWidthHeight, baseConfig, mUseEXIFOnSlowDevices);
			}

			// With the placeholder as source, the generators still run and store their output like
			// any other image.
			if (src == null)
			{
				LogFactory.getRootLogger().w(getClass(),
					"Can't decode the image " + id);
				src = _failImage;
			}
		}
		catch (OutOfMemoryError oom)
		{
			Log.e(getClass(), oom, "can't load pyramid source file, will try again");
			if (mAutoOOMBlocker)
			{
				System.gc();
				executeGeneratorsOnImage(id, priorizeType, prioReadyCallback);
				return;
			}
		}

		for (int i = 0; i < neededGenerators.size(); i++)
		{
			BitmapGenerator gen = neededGenerators.get(i);

			gen.getNeededSourceBitmapSize(w, h);
			if (w.val != h.val)
			{
				// Falls das mal jemand anders sagt müssten wir uns hier
				// was
				// schlaueres ausdenken
				throw new IllegalArgumentException("I can only guarantee a quadratic maximum based image, but not this"
					+ " specific format, check your approach");
			}

			if (maxWidthHeight != w.val)
			{
				maxWidthHeight = w.val;
			}

			// Every generator receives the same source bitmap, which stays alive until the loop
			// ends.
			runBitmapGenerator(gen, id, src);
		}
		if (src != _failImage)
		{
			src.recycle();
		}
		long etime = System.currentTimeMillis();
		long duration = etime - stime;
		if (SHOW_DEBUG)
		{
			Log.e(getClass(), "------------- time for parallel generation = " + (duration) + "ms -------------");
		}
		prioReadyCallback.run();
	}

	/**
	 * Runs one generator with the thumbnail size configured in the volume information for its type
	 * and stores the result under a lookup of that type. Optional generators get the shared
	 * processing lock once an OOM has been seen; an OOM in an optional generator enables that
	 * lock, runs gc and re-runs the generator, while an OOM in an immediate generator is
	 * swallowed.
	 */
	private void runBitmapGenerator(BitmapGenerator g, String id, ManagedBitmap src)
	{
		try
		{
			BitmapGenerator.GeneratorOptions options = new BitmapGenerator.GeneratorOptions();
			options.quadraticThumbnailSize = _imStore.getVolumeMetaInformation().getInformationByID(g.getGeneratorType())
				.quadraticImageResolution;
			if (!g.needsImmediateGeneration() && mLockOptionalGenerators)
			{
				options.processingLock = mOptionalGeneratorsLock;
			}

			GeneratorResult res = g.generateBitmap(src, options);
			ImageLookup lkp = new ImageLookup();
			lkp.setId(id);
			lkp.setImageType(g.getGeneratorType());

			// After destroy() the store is closed, so a generator that finishes late does not
			// write into it.
			if (!_imStore.closed())
			{
				_imStore.store(lkp, res.getBitmap().getBitmap(), res.getMetaInfo());

				// A generator may return the source itself; recycling it here would destroy the
				// shared source for the generators still to run.
				if (src != res.getBitmap())
				{
					res.getBitmap().recycle(); // recycel() im Engine darf nur
					// SmartBitmaps
					// recyceln, nicht aber
					// unmanaged im allgemeinen
				}
			}

		}
		catch (OutOfMemoryError oom)
		{
			if (!g.needsImmediateGeneration())
			{
				if (mAutoOOMBlocker)
				{
					Log.e(getClass(), oom,
						"Got an OOM for an optional BitmapGenerator, will try to use locks in the future "
							+ "to prevent this and will re-run the current one");
					mLockOptionalGenerators = true;
					System.gc();
					runBitmapGenerator(g, id, src);
				}
			}
		}
		catch (Throwable t)
		{
			// Any other failure only logs, so the remaining generators and the ready callback
			// still run.
			LogFactory.getRootLogger().d(getClass(), "error when executing the bitmapgenerator " + g);
			t.printStackTrace();
		}

	}

	// ************************************************************************
	//
	// public interface
	//
	// ************************************************************************

	/**
	 * entfernt ein ggf bereits vorhandenen thumbnail request fuer das
	 * uebergebene objekt
	 */
	public void cancelPendingProcess(IThumbnail t)
	{
		// The key must be built from the same thumbnail and an equal lookup as when the request
		// was queued; a queued job then finds its key missing and skips work, and a running one
		// skips the reload.
		ImageLookup il = t.getImageLookup();
		int hashCode = computeHash(t, il);
		synchronized (_pendingGeneratorRequests) { _pendingGeneratorRequests.remove(hashCode); }
		endmeasure();
	}

	/**
	 * Only logs timing, and only when SHOW_DEBUG is on; the size is read without the set's lock.
	 */
	private void endmeasure()
	{
		if (_pendingGeneratorRequests.size() == 0)
		{
			long etime = System.currentTimeMillis();
			long duration = etime - mStarttime;
			if (SHOW_DEBUG) Log.e(getClass(), "------------- time for full generation = " + (duration) + "ms -------------");
		}
	}

	/**
	 * entfernt alle thumbnail request die noch in der warteschlange befinden
	 * von der warteschlange
	 */
	public void cancelAllPendingProcesses()
	{
		// Queued jobs whose keys are gone skip their work; jobs already past their checks still
		// finish.
		synchronized (_pendingGeneratorRequests) { _pendingGeneratorRequests.clear(); }
	}

	/**
	 * Entfernt ein vorhandenes asynchrones NUR db,caceh request
	 */
	public void cancelPendingAsyncCacheProcess(IThumbnail t)
	{
		ImageLookup il = t.getImageLookup();
		int hashCode = computeHash(t, il);
		// A queued cache read whose key is missing skips the load and does not post LOADING_FAST.
		synchronized (m_pendingAsyncFastLookups) { m_pendingAsyncFastLookups.remove(hashCode); }
	}

	/**
	 * Entfernt alle Caceh requests
	 */
	public void cancelAllPendingAsyncCacheProcesses()
	{
		synchronized (m_pendingAsyncFastLookups) { m_pendingAsyncFastLookups.clear(); }
	}

	/**
	 * laedt ein Thumbnail asynchron
	 * 
	 * @param t
	 *            t: das objekt
	 * @return true wenn der thumbnailed geladen werden konnte, ansonsten false
	 */
	public boolean loadImage(IThumbnail t, boolean loadCacheAsynchronous, boolean processFirst)
	{
		boolean res = false;
		if (mClosed)
		{
			Log.w(getClass(), "the engine has been already destroyed, ignoring this loadImage request");
			return false;
		}
		// processFirst routes generation to the LiFo pool, otherwise the plain fixed pool with its
		// first-in first-out queue is used.
		ExecutorService service = processFirst ? m_serviceLiFo : m_serviceLiLo;

		// objekt wieder herstellen, falls vom bgthread gestorben ist
		t.recreateIfNeeded();

		// Der einfachheit halber wird nicht geprueft, ob sich hier schon
		// ein request dafuer befindet.
		if (loadCacheAsynchronous)
		{
			// Returns true as soon as a cache read is queued. The bitmap fills in later and
			// loadingFinished(LOADING_FAST) is posted to the main thread.
			res = loadInThread(t);
		} else
		{
			// The synchronous path fills the thumbnail's bitmap and meta info directly and returns
			// whether the store had the entry.
			ImageLookup imgLookup = t.getImageLookup();
			try
			{
				res = _imStore.load(imgLookup, t.getBitmap(), t.getMetaInfo());
			}
			catch (Throwable e)
			{
				throw e;
			}
		}

		// On a hit, only a synchronous load calls loadingFinished(LOADING_INSTANT) here; an async load
		// reports from its own job.
		if (res == true)
		{
			// das bild ist schon fertig
			if (!loadCacheAsynchronous)
			{
				t.loadingFinished(IThumbnail.LOADING_INSTANT);
			}
		} else
		{
			// On a miss, from either path, generation is queued and false is returned.
			generateAndLoadThumbnails(t, service);
		}

		return res;
	}

	private int computeHash(IThumbnail t, ImageLookup il)
	{
		// Combines both hash codes into one key, for example 2 * 31 + 5 = 67 for hash codes 2 and
		// 5.
		return t.hashCode() * 31 + il.hashCode();
	}

	private boolean isPendingRequest(int hashCode)
	{
		synchronized (_pendingGeneratorRequests) { return _pendingGeneratorRequests.contains(hashCode); }
	}

	private boolean isPendingAsyncLookup(int hashCode)
	{
		synchronized (m_pendingAsyncFastLookups) { return m_pendingAsyncFastLookups.contains(hashCode); }
	}

	/**
	 * Offloads the loading process to the asynchronous read thread. The _readLock
	 * is guarding for this, because read without lock can be undefined
	 */
	private boolean loadInThread(IThumbnail t)
	{
		boolean res;
		if (_imStore.exists(t.getImageLookup()) && !mClosed)
		{
			final ImageLookup imgLookup = t.getImageLookup().clone();
			final int hashCode = computeHash(t, imgLookup);
			synchronized (m_pendingAsyncFastLookups) { m_pendingAsyncFastLookups.add(hashCode); }

			resetThumbnail(t); // TODO resetThumbnail in bereinigten Bereich
			// verschieben, möglicherweise verursacht es
			// die hintergrundfarbe in ListViews
			final WeakReference<IThumbnail> thumb = new WeakReference<IThumbnail>(t);
			m_serviceLiFoPreview.execute(new Runnable()
			{

				@Override
				public void run()
				{
					IThumbnail safeAccess = thumb.get();
					_readLock.lock();
					try
					{

						if (isPendingAsyncLookup(hashCode) && safeAccess != null)
						{
							// If the thumbnail was pointed at another lookup meanwhile, the stale
							// read is dropped.
							if (safeAccess.getImageLookup().equals(imgLookup))
							{
								// Keiner erzwingt das das
								// Update syncron ist
								_imStore.load(imgLookup, safeAccess.getBitmap(), safeAccess.getMetaInfo());
								mHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										IThumbnail safeAccess = thumb.get();
										if (safeAccess != null) safeAccess.loadingFinished(IThumbnail.LOADING_FAST);
									}
								});
							}
						}
					}
					catch (Throwable t)
					{
						throw t;
					}
					finally
					{
						// Removing the key in finally means it exists only while the read is
						// queued or running, so a later cancel is harmless.
						synchronized (m_pendingAsyncFastLookups) { m_pendingAsyncFastLookups.remove(hashCode); }
						_readLock.unlock();
					}

				}
			});

			res = true;
		} else
		{
			res = false;
		}

		return res;
	}

	private void updateStartTime()
	{
		// Starts timing only for the first request of a burst; the size is read without the set's
		// lock.
		if (_pendingGeneratorRequests.size() == 0)
		{
			mStarttime = System.currentTimeMillis();
		}
	}

	private boolean needsHighQuality(ImageLookup lkp)
	{
		// The lookup's type must belong to a configured generator, otherwise gen is null and the
		// call fails.
		BitmapGenerator gen = mGeneratorsForType.get(lkp.getImageType());
		return gen.needsHighQuality();
	}

	private void resetThumbnail(IThumbnail t)
	{
		// Clears the bitmap to transparent and resets the size so the previous image is not shown
		// while the new one loads.
		t.getBitmap().eraseColor(0x00000000);
		t.setDefaultSize();
	}

	private void generateAndLoadThumbnails(IThumbnail t, ExecutorService service)
	{

		ImageLookup imgLookup = t.getImageLookup().clone();
		int hashCode = computeHash(t, imgLookup);

		// am Anfang? Dann Timer Start
		updateStartTime();

		synchronized (_pendingGeneratorRequests) { _pendingGeneratorRequests.add(hashCode); }

		resetThumbnail(t);

		// High quality types also get a quick 128 pixel preview drawn from memory while the full
		// generation runs.
		if (needsHighQuality(imgLookup))
		{
			mInMemoryPreviewExecutor.execute(new SingleInMemoryJob(t, imgLookup, hashCode));
		}

		Runnable r = new GenThumbJobExecuter(imgLookup, hashCode, t);

		// So schnell wie möglich wegschicken
		service.execute(r);
	}

	/**
	 * Generation job for one thumbnail; it runs executeGeneratorsOnImage on the pool thread and,
	 * in its callback, reloads the stored result into the thumbnail's bitmap.
	 */
	private class GenThumbJobExecuter implements Runnable
	{

		private ImageLookup imgLookup;
		private int hashCode;
		private WeakReference<IThumbnail> t;

		public GenThumbJobExecuter(ImageLookup imgLookup, int hashCode, IThumbnail t)
		{
			this.imgLookup = imgLookup;
			this.hashCode = hashCode;
			this.t = new WeakReference<IThumbnail>(t);
		}

		@Override
		public void run()
		{
			IThumbnail safeAccesThumbnail = t.get();

			// The thumbnail was collected before the job ran, so its key is dropped and no work is
			// done.
			if (safeAccesThumbnail == null)
			{
				synchronized (_pendingGeneratorRequests) { _pendingGeneratorRequests.remove(hashCode); }
				endmeasure();
				return; // niemand will es
			}

			try
			{
				// Skips work when the request was cancelled or the thumbnail now shows a different
				// lookup.
				if (isPendingRequest(hashCode)
					&& safeAccesThumbnail.getImageLookup().equals(imgLookup))
				{
					Runnable prioReadyJob = new Runnable()
					{
						@Override
						public void run()
						{
							// ok ein thread
							// hat den nun
							// generiert

							IThumbnail safeAccesThumbnail;
							// Falls
							// UI-Code
							// asynchron
							// aufgerufen
							// wird, kann
							// errorhandling
							// sinnvoll
							// sein
							try
							{
								safeAccesThumbnail = t.get();
								if (safeAccesThumbnail != null)
								{
									// Checked again because the request may have been cancelled or
									// rebound while the generators ran.
									if (isPendingRequest(hashCode)
										&& safeAccesThumbnail.getImageLookup().equals(imgLookup))
									{

										Bitmap bmap = safeAccesThumbnail.getBitmap();
										if (bmap != null && bmap.isRecycled() == false)
										{
											_imStore.load(safeAccesThumbnail.getImageLookup(), bmap,
												safeAccesThumbnail.getMetaInfo());
											mHandler.post(new Runnable()
											{
												@Override
												public void run()
												{
													IThumbnail safeAccesThumbnail = t.get();
													if (safeAccesThumbnail != null)
													{
														safeAccesThumbnail.loadingFinished(IThumbnail.LOADING_SLOW);
													}
												};
											});
										} else
										{
											Log.w(getClass(),
												"generateAndLoadThumbnails: cannot load into bitmap because it is null or recycled");
										}
									} else
									{
										return;
									}
								}
							}
							catch (Throwable t)
							{
								Log.e(getClass(), t, "failed to load image");
							}
						}
					};
					// The callback runs synchronously on this pool thread before the finally block
					// removes the key.
					executeGeneratorsOnImage(imgLookup.getId(), imgLookup.getImageType(), prioReadyJob);

				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			finally
			{
				// Removal happens after the callback, so the in-memory preview sees the key gone
				// and does not draw over the full result.
				synchronized (_pendingGeneratorRequests) { _pendingGeneratorRequests.remove(hashCode); }
				endmeasure();
			}
		}
	}

	/**
	 * Holds a strong reference to the thumbnail for as long as the job waits in the preview
	 * executor.
	 */
	private static class SingleInMemoryJob
	{
		public IThumbnail thumb;
		public ImageLookup lkp;
		public int pendingRequest;

		public SingleInMemoryJob(IThumbnail thumb, ImageLookup lkp, int pendingRequest)
		{
			this.thumb = thumb;
			this.lkp = lkp;
			this.pendingRequest = pendingRequest;
		}
	}

	private class PreviewInMemoryExecutor extends SingleJobQueueExecutor<SingleInMemoryJob>
	{

		public PreviewInMemoryExecutor()
		{
			super("inMemoryPreviewExecutor", 10);
		}

		/**
		 * Decodes the image at 128 pixels and scales it so its longer side matches the generator's
		 * thumbnail size, then draws it into the thumbnail's bitmap. For a 128x96 preview and size
		 * 256, scaleFac is 2.0, so dst is 256x192 and realWidth and realHeight become 256 and 192.
		 */
		@Override
		public void executeJob(SingleInMemoryJob job)
		{
			// zuerst mit relativ
			// geringer
			// Aufloesung den
			// Thumbnail zum
			// Testen generieren
			BitmapGenerator gen = mGeneratorsForType.get(job.lkp.getImageType());

			ManagedBitmap bmap = BitmapGenerator.loadFastestScaled(mSmartFileProvider, job.lkp.getId(), 128,
				gen.getGeneratedBitmapConfig(), mUseEXIFOnSlowDevices);

			Bitmap target = job.thumb.getBitmap();
			// Without a decoded preview or a target bitmap nothing is drawn and no callback is
			// posted.
			if (bmap == null || target == null)
			{
				if (bmap != null)
				{
					bmap.recycle();
				}
				return;
			}
			try
			{
				ThumbMetaInfo info = job.thumb.getMetaInfo();

				// TODO Seitenverhältnis beachten
				int maxNeededSize = gen.getQuadraticThumbnailSize();
				int maxPreviewSize = bmap.getHeight() > bmap.getWidth() ? bmap.getHeight() : bmap.getWidth();

				float scaleFac = (float) maxNeededSize / maxPreviewSize;

				Rect src = new Rect(0, 0, bmap.getWidth(), bmap.getHeight());
				Rect dst = new Rect(0, 0, (int) (bmap.getWidth() * scaleFac), (int) (bmap.getHeight() * scaleFac));

				info.realHeight = dst.bottom;
				info.realWidth = dst.right;

				// Drawing happens while holding the target bitmap's monitor, so it is serialized
				// with other code that locks the same bitmap.
				synchronized (target)
				{
					if (target == null || target.isRecycled())
					{
						Log.w(getClass(), "everything was good, but now the target is gone for my PreviewInMemory");
						return;
					}
					// Once the generation job has finished or the request was cancelled, the
					// preview is skipped so it cannot overwrite the full result.
					if (!isPendingRequest(job.pendingRequest))
					{
						// abort
						return;
					}

					info.realHeight = dst.bottom;
					info.realWidth = dst.right;

					Canvas targetCanvas = new Canvas(target);
					targetCanvas.drawBitmap(bmap.getBitmap(), src, dst, null);
				}
			}
			finally
			{
				// The preview bitmap is recycled on every path, including the early returns, which
				// also skip the callback below.
				bmap.recycle();
			}

			// Posted to the main handler, as the other paths are.
			final IThumbnail thumb = job.thumb;
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					thumb.loadingFinished(IThumbnail.LOADING_SLOW);
				}
			});
		}

	}

	@Override
	public void destroy()
	{
		// The flag is set first so new loadImage calls are rejected while the pools shut down;
		// shutdownNow drops queued jobs, and the store is closed last.
		mClosed = true;

		mInMemoryPreviewExecutor.destroy();
		m_serviceLiFo.shutdownNow();
		m_serviceLiLo.shutdownNow();
		m_serviceLiFoPreview.shutdownNow();
		_imStore.close();
		Log.d(getClass(), "destroy");
	}

	@Override
	public int loadHeight(ImageLookup lookup)
	{
		int res;
		try
		{
			// Any exception from the store yields -1 instead of being propagated.
			res = _imStore.loadHeight(lookup);
		}
		catch (Exception e)
		{
			Log.e(getClass(), e, "failed to load image height, returning -1");
			res = -1;
		}
		return res;
	}

	@Override
	public ImageVolumeStoreInformation.VolumeInformation getImageVolumeInformation(int bitmapGeneratorType)
	{
		return _imStore.getVolumeMetaInformation().getInformationByID(bitmapGeneratorType);
	}

}
