/*
 * Keeps a single, process-wide registry of every bitmap it creates or decodes, wrapping each one
 * in a ManagedBitmap. The registry holds weak references so it never keeps a bitmap alive by
 * itself. Every create and decode method follows the same pattern: it may first check memory use,
 * takes mBitmapLock when locking is on, builds the Android Bitmap, wraps and registers it through
 * add, and on OutOfMemoryError some of them page older bitmaps out to files and retry. Large
 * images are decoded by sampling and then fine scaling, or tile by tile through a region decoder.
 * Logging helpers walk both lists under mListLock to report counts and memory in use.
 */
package de.brilaro.lib.utils.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Debug;
import android.util.FloatMath;

import de.brilaro.core.io.UtilIO;
import de.brilaro.lib.api.android.API8;
import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.utils.FileUtils;
import de.brilaro.lib.utils.FloatPointer;
import de.brilaro.lib.utils.IntPointer;
import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.math.MathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class WDYBitmapFactory {
	/**
	 * Compared with Build.DEVICE once, when the instance is built; a match turns the media store
	 * thumbnail path off for the life of the instance.
	 */
	private static final String DEVICE_SONYTABLETS = "nbx03";

	/**
	 * The single instance, created lazily by getBitmapFactory and set back to null by destroy.
	 */
	private static WDYBitmapFactory mBitmapFactory;
	private static final boolean SHOW_DEBUG = false;

	/**
	 * Weak references, so an entry does not keep its ManagedBitmap alive; entries whose referent
	 * was collected stay in the list until cleanupDeadReferences removes them.
	 */
	private LinkedList<WeakReference<ManagedBitmap>> mBitmaps;

	/**
	 * Bitmaps created elsewhere and registered through trackUnmanagedBitmap, so that the log
	 * methods can count them too.
	 */
	private LinkedList<UnmanagedBitmapHolder> mUnmanagedBitmaps;
	/**
	 * Serialises bitmap allocation, recycling and paging; it is reentrant, so the OOM retries,
	 * which call the same method again while holding it, do not deadlock.
	 */
	private ReentrantLock mBitmapLock;
	/**
	 * Guards both lists; every pass over them, and every add or remove, happens while it is held.
	 */
	private ReentrantLock mListLock;
	/**
	 * The size of mBitmaps after the last destroyBitmap, used to skip the dead-reference scan when
	 * the list has not changed since then.
	 */
	private int mLastUsedBitmapsLoad;
	private boolean mLocking;

	/**
	 * Source of page ids; getNextPageId hands out 0, 1, 2 and so on.
	 */
	private int mPageIdCounter;
	private boolean mMediaStoreEnabled;
	/**
	 * Folder that holds one "<pageId>.bin" file for each paged-out bitmap.
	 */
	private File mPageFolder;
	/**
	 * Set by enablePaging; while false, dirtyCheck does nothing, isPageable and freeMemByPaging
	 * return false, and pageOut and pageIn throw.
	 */
	private boolean mPagingEnabled;

	/**
	 * Private, so the only way to get an instance is getBitmapFactory; each new instance starts
	 * with empty lists and paging off.
	 */
	private WDYBitmapFactory() {
		mBitmaps = new LinkedList<WeakReference<ManagedBitmap>>();
		mUnmanagedBitmaps = new LinkedList<UnmanagedBitmapHolder>();
		mBitmapLock = new ReentrantLock();
		mListLock = new ReentrantLock();
		// Locking is on by default; when it is turned off, the create and decode methods skip
		// mBitmapLock, while freeMemByPaging, pageOut and pageIn still take it.
		mLocking = true;
		Log.d(WDYBitmapFactory.class, "factory created");

		checkIfMediaStoreShouldBeEnabled();
	}

	/**
	 * Synchronized on the class, so two threads calling it at the same time cannot create two
	 * instances.
	 */
	public static synchronized WDYBitmapFactory getBitmapFactory() {
		if (mBitmapFactory == null) {
			mBitmapFactory = new WDYBitmapFactory();
		}
		return mBitmapFactory;
	}

	public static boolean isInitialized() {
		return mBitmapFactory != null;
	}

	/**
	 * After clear has recycled the managed bitmaps, the field is set to null, so the next
	 * getBitmapFactory builds a fresh instance with locking on and paging off.
	 */
	public static synchronized void destroy() {

		if (mBitmapFactory != null) {
			mBitmapFactory.clear();
		}
		mBitmapFactory = null;
		Log.d(WDYBitmapFactory.class, "factory clear and destroyed");
	}

	/**
	 * Runs only from the constructor, so the flag is fixed for each instance.
	 */
	private void checkIfMediaStoreShouldBeEnabled() {
		mMediaStoreEnabled = true;
		// the media store is not used on the Sony tablet device
		if (Build.DEVICE.equals(DEVICE_SONYTABLETS)) {
			mMediaStoreEnabled = false;
		}
	}

	/**
	 * Each create and decode method reads this flag once to lock and again in its finally to
	 * unlock, so change it only while no such call is running.
	 */
	public void setGlobalLocking(boolean b) {
		mLocking = b;
	}

	/**
	 * A null or already recycled bitmap is ignored. Otherwise the holder records its byte size
	 * once and keeps only a weak reference to it.
	 */
	public void trackUnmanagedBitmap(Bitmap bmp, String tag) {
		if (bmp == null || bmp.isRecycled()) {
			return;
		}
		UnmanagedBitmapHolder holder = new UnmanagedBitmapHolder(bmp);
		holder.tag = tag;
		mListLock.lock();
		try {
			mUnmanagedBitmaps.add(holder);
			// Pruning starts once the list grows past 200 entries, at the 201st.
			// cleanupDeadReferences takes mListLock again; that works because the lock is
			// reentrant.
			if (mUnmanagedBitmaps.size() > 200) {
				cleanupDeadReferences();
			}
		} finally {
			mListLock.unlock();
		}
	}

	/**
	 * Asking to enable paging when it is already on returns at once. Every other call, disabling
	 * included, sets the flag and then empties and recreates the swap folder.
	 */
	public void enablePaging(Context applicationContext, boolean enabled) {
		if (enabled && mPagingEnabled)
			return;
		mPagingEnabled = enabled;

		File f = APIAbstractionLayer.getAPI().getExternalFilesDir(applicationContext, "cache");

		mPageFolder = new File(f, "wdybitmapswap");
		// Deleting the folder drops every page file written before, so a bitmap paged out before
		// this call can no longer be paged in.
		FileUtils.delete(mPageFolder);
		mPageFolder.mkdirs();
	}

	/**
	 * Synchronized, so concurrent callers never get the same id; the post-increment makes the
	 * first id 0.
	 */
	protected synchronized int getNextPageId() {
		return mPageIdCounter++;
	}

	/**
	 * Does work only while paging is on. When the estimate from getUsedCapacity is above the
	 * limit, it pages bitmaps out before the caller allocates; otherwise it only logs the two
	 * figures.
	 */
	private void dirtyCheck() {
		if (mPagingEnabled) {
			// 16 * 1024 * 1024 = 16777216 bytes.
			if (getUsedCapacity() > 16 * 1024 * 1024) {
				Log.w(getClass(), "using more than 16mb, reclaiming memory");
				freeMemByPaging();
			} else {
				Log.w(getClass(), "everything is great, using: ", getUsedCapacity(), " and having free: ",
						getAllocCapacity());
			}
		}
	}

	/**
	 * Takes mListLock, so callers that hold mBitmapLock always take the two locks in the order
	 * mBitmapLock, then mListLock.
	 */
	private void add(ManagedBitmap bmp) {
		mListLock.lock();
		try {
			mBitmaps.add(new WeakReference<ManagedBitmap>(bmp));
		} finally {
			mListLock.unlock();
		}
	}

	/**
	 * Registers a bitmap built by the caller. It takes no lock and runs no dirtyCheck, and it
	 * passes the current singleton, not this, to the four-argument ManagedBitmap constructor.
	 */
	public ManagedBitmap wrapBitmap(Bitmap bmp, boolean fullyManaged, String tag) {
		ManagedBitmap bmap = new ManagedBitmap(getBitmapFactory(), bmp, fullyManaged, tag);
		add(bmap);
		return bmap;
	}

	/**
	 * Returns null if Bitmap.createBitmap does. An OutOfMemoryError leads to paging and a retry,
	 * and any other Throwable is logged and wrapped in a RuntimeException.
	 */
	public ManagedBitmap createBitmap(int width, int height, Bitmap.Config config, String tag) {

		// Runs before the lock is taken, so reclaiming memory through freeMemByPaging happens
		// ahead of this allocation.
		dirtyCheck();

		if (mLocking)
			mBitmapLock.lock();
		try {
			Bitmap bmp = Bitmap.createBitmap(width, height, config);
			if (bmp == null)
				return null;
			ManagedBitmap bitmap = new ManagedBitmap(this, bmp, tag);
			add(bitmap);

			return bitmap;
		} catch (OutOfMemoryError oom) {
			Log.e(getClass(), oom, "got OOM, trying to page out...");
			// When paging frees nothing, the retry is skipped and an OutOfMemoryError naming the
			// tag is thrown instead.
			if (!freeMemByPaging()) {
				// An error thrown inside a catch clause is not caught by the later catch of the
				// same try, so this OutOfMemoryError reaches the caller as it is, not wrapped in a
				// RuntimeException.
				throw new OutOfMemoryError("not able to load bitmap for " + tag);
			}

			// The recursive call takes mBitmapLock a second time. Each level's finally releases it
			// once, so the hold count returns to zero as the calls unwind.
			return createBitmap(width, height, config, tag);
		} catch (Throwable t) {
			// Dumps both lists and the totals before the failure is rethrown.
			logAll();
			throw new RuntimeException("not able to load bitmap for " + tag, t);
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
		}
	}

	/**
	 * Static variant of {@link Bitmap#createBitmap(Bitmap, int, int, int, int, Matrix, boolean)}.
	 * */
	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
		// Only the far edges are checked; for example, x = 50 with width = 60 on a source 100
		// pixels wide throws here.
		if (x + width > source.getWidth()) {
			throw new IllegalArgumentException("x + width must be <= bitmap.width()");
		}
		if (y + height > source.getHeight()) {
			throw new IllegalArgumentException("y + height must be <= bitmap.height()");
		}

		// check if we can just return our argument unchanged
		if (!source.isMutable() && x == 0 && y == 0 && width == source.getWidth() && height == source.getHeight()
				&& (m == null || m.isIdentity())) {
			// The caller can get the same object back, so it must not recycle the source when the
			// result is that very source.
			return source;
		}

		int neww = width;
		int newh = height;
		Canvas canvas = new Canvas();
		Bitmap bitmap;
		Paint paint;

		// srcR picks the area out of the source, and dstR is that area moved to the origin, before
		// any matrix is applied.
		Rect srcR = new Rect(x, y, x + width, y + height);
		RectF dstR = new RectF(0, 0, width, height);

		// Without a transform, the result is just the cropped area at the source's config, and the
		// draw needs no paint.
		if (m == null || m.isIdentity()) {
			bitmap = Bitmap.createBitmap(neww, newh, source.getConfig());
			paint = null; // not needed
		} else {
			// True when the matrix rotates by an angle that is not a multiple of 90 degrees or
			// skews; in that case corners of the new bitmap stay uncovered.
			final boolean transformed = !m.rectStaysRect();

			RectF deviceR = new RectF();
			// The new size is the bounding box of dstR after mapping. For example, a 90-degree
			// rotation of a 200x100 area maps to left -100, top 0, right 0, bottom 200, so the
			// bitmap is 100x200.
			m.mapRect(deviceR, dstR);

			neww = Math.round(deviceR.width());
			newh = Math.round(deviceR.height());

			bitmap = Bitmap.createBitmap(neww, newh, source.getConfig());
			// Clears to transparent when uncovered corners or source alpha could otherwise leave
			// stray pixels showing.
			if (transformed || source.hasAlpha()) {
				bitmap.eraseColor(0);
			}

			// Shifts by the negated top-left of the mapped box; in the 90-degree example that is
			// +100 in x, so the drawing lands at 0..100 and not at -100..0.
			canvas.translate(-deviceR.left, -deviceR.top);
			canvas.concat(m);

			paint = new Paint();
			// Filtering follows the caller's flag; anti-aliasing is added only for non-rectangular
			// transforms, to smooth the tilted edges.
			paint.setFilterBitmap(filter);
			if (transformed) {
				paint.setAntiAlias(true);
			}
		}

		/*
		 * The new bitmap was created from a known bitmap source so assume that
		 * they use the same density
		 */
		bitmap.setDensity(source.getDensity());
		// The canvas is bound to the new bitmap only here, after the translate and concat, and the
		// matrix set up earlier still applies when the source area is drawn into dstR.
		canvas.setBitmap(bitmap);
		canvas.drawBitmap(source, srcR, dstR, paint);

		return bitmap;
	}

	/**
	 * Managed variant of the static method, with the same argument checks. It adds dirtyCheck,
	 * locking, registration and the page-out-and-retry handling.
	 */
	public ManagedBitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter,
			String tag) {
		dirtyCheck();
		if (mLocking)
			mBitmapLock.lock();
		try {
			// Can return the source object itself, as the static method does; it is then wrapped
			// in a second ManagedBitmap.
			Bitmap bmp = WDYBitmapFactory.createBitmap(source, x, y, width, height, m, filter);
			if (bmp == null)
				return null;
			ManagedBitmap bitmap = new ManagedBitmap(this, bmp, tag);
			add(bitmap);

			return bitmap;
		} catch (OutOfMemoryError oom) {
			Log.e(getClass(), oom, "got OOM, trying to page out...");
			if (!freeMemByPaging()) {
				throw new OutOfMemoryError("not able to load bitmap for " + tag);
			}

			return createBitmap(source, x, y, width, height, m, filter, tag);
		} catch (Throwable t) {
			logAll();
			throw new RuntimeException("not able to load bitmap for " + tag, t);
		} finally {
			if (mLocking)
				mBitmapLock.unlock();

		}
	}

	/**
	 * Scales the whole source to dstWidth by dstHeight with Bitmap.createScaledBitmap, and handles
	 * errors the same way as createBitmap.
	 */
	public ManagedBitmap createScaledBitmap(Bitmap source, int dstWidth, int dstHeight, boolean filter, String tag) {
		dirtyCheck();
		if (mLocking)
			mBitmapLock.lock();
		try {
			Bitmap bmp = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, filter);
			if (bmp == null)
				return null;
			ManagedBitmap bitmap = new ManagedBitmap(this, bmp, tag);
			add(bitmap);

			return bitmap;
		} catch (OutOfMemoryError oom) {
			Log.e(getClass(), oom, "got OOM, trying to page out...");
			if (!freeMemByPaging()) {
				throw new OutOfMemoryError("not able to load bitmap for " + tag);
			}

			return createScaledBitmap(source, dstWidth, dstHeight, filter, tag);
		} catch (Throwable t) {
			logAll();
			throw new RuntimeException("not able to load bitmap for " + tag, t);
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
		}
	}

	/** get a bitmap's size, without allocating it's memory */
	public void decodeBitmapSize(FileDescriptor fd, IntPointer width, IntPointer height) {
		// Only the header is read. When the data cannot be decoded, BitmapFactory sets the out
		// fields to -1, and these are copied to the pointers as they are.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, opts);
		width.val = opts.outWidth;
		height.val = opts.outHeight;
	}

	/**
	 * Reads the stream's header bytes without resetting it, so the caller needs a new or reset
	 * stream before a full decode.
	 */
	public void decodeBitmapSize(InputStream stream, IntPointer width, IntPointer height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(stream, null, opts);
		width.val = opts.outWidth;
		height.val = opts.outHeight;
	}

	/** get a bitmap's size, without allocating it's memory */
	public void decodeBitmapSize(File fd, IntPointer width, IntPointer height) {
		// Decodes by absolute path; the pointers receive the decoder's outWidth and outHeight.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile((fd).getAbsolutePath(), opts);
		width.val = opts.outWidth;
		height.val = opts.outHeight;
	}

	/** get a bitmap's size, without allocating it's memory */
	public void decodeBitmapSize(Resources res, int rid, IntPointer width, IntPointer height) {
		// Reads only the bounds of the resource with id rid, without allocating the pixels.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, rid, opts);
		width.val = opts.outWidth;
		height.val = opts.outHeight;
	}

	/**
	 * Calculates which Sampling factor should be used to decode the original
	 * image informations to fit in the decoder mem region
	 */
	private int calculateSamplingFactor(int originalWidth, int originalHeight, int targetWidth, int targetHeight) {
		// of course, target width and height MUST keep the aspect
		// use the greatest of width+height to calculate the max target size
		int maxTargetSize = targetHeight > targetWidth ? targetHeight : targetWidth;

		// Example: a 4000x3000 image with a 1000 target gives 4000 / 1000 = 4, which becomes 8, the
		// next power of two above it, so the sampled image fits the target; a quotient of 0 gives 1.
		int maxsize = originalHeight > originalWidth ? originalHeight : originalWidth;
		int samplingFac = maxsize / maxTargetSize;
		if (samplingFac <= 0) {
			samplingFac = 1;
		} else {
			samplingFac = MathUtils.nearestPowerOf2(samplingFac);
		}
		return samplingFac;
	}

	/**
	 * Calculates which dimensions are to be used to fit the original dimensions
	 * keeping the original aspect into the maxSize
	 */
	public void calculateScaledDimensions(int originalWidth, int originalHeight, int maxTargetSize,
			IntPointer scaledWidth, IntPointer scaledHeight, FloatPointer usedScaleFactor) {
		// Example: 4000x3000 with a maximum of 1000 gives detailFac 4.0, width 1000 (the longer
		// side), height 3000 / 4 = 750 and a scale of 0.25.
		int maxsize = originalHeight > originalWidth ? originalHeight : originalWidth;
		float detailFac = maxsize / (float) maxTargetSize;

		// let's go through each item keeping ratio, adjusting width and height
		// to be <= max the max size, only is there is at least one component
		// which would be too large otherwise
		int nwidth = originalHeight < originalWidth ? maxTargetSize : (int) (originalWidth / detailFac);
		// For a square image neither comparison holds, so both sides are divided by detailFac;
		// 2000x2000 with a maximum of 500 gives 500x500. Images smaller than the maximum are
		// enlarged: 500x400 with 1000 gives 1000x800 and a scale of 2.
		int nheight = originalHeight > originalWidth ? maxTargetSize : (int) (originalHeight / detailFac);
		scaledWidth.val = nwidth;
		scaledHeight.val = nheight;
		// The reciprocal of detailFac, so multiplying original coordinates by it gives coordinates
		// in the target.
		usedScaleFactor.val = 1f / detailFac;
	}

	/**
	 * A null config throws a NullPointerException at the switch, as Java does for a switch on a
	 * null enum.
	 */
	public int getBytesPerPixel(Bitmap.Config config) {

		switch (config) {
		case ARGB_8888:
			return 4;
		case ARGB_4444:
		case RGB_565:
			return 2;
		case ALPHA_8:
			return 1;
		default:
			// For any other config, -1 makes regionSize negative in decodeAsTiledScaledBitmap, so
			// the plain sampled decode is used.
			return -1;
		}
	}

	/**
	 * Reads the Exif "Orientation" tag and maps the three rotate constants to 180, 270 and 90
	 * degrees. Every other value, or any exception, including a file without Exif data, gives 0.
	 */
	public int getEXIFRotationAngle(String fname) {
		int angle = 0;
		try {
			int orientation = APIAbstractionLayer.getAPI().getExifInterface(fname).getAttributeInt("Orientation", 0);
			switch (orientation) {
			case APIAbstractionLayer.ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case APIAbstractionLayer.ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;
			case APIAbstractionLayer.ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;
			default:
				angle = 0;
			}
		} catch (Exception e) {
			// A failure is logged at warn level and the angle stays 0.
			Log.w(getClass(), "failed to load exif from ", fname);
		}
		return angle;

	}

	/**
	 * Same mapping as the file variant, reading the tag from the stream. Here a failure is logged
	 * at error level with the exception.
	 */
	public int getEXIFRotationAngle(InputStream stream) {
		int angle = 0;
		try {
			int orientation = APIAbstractionLayer.getAPI().getExifInterface(stream).getAttributeInt("Orientation", 0);
			switch (orientation) {
			case APIAbstractionLayer.ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case APIAbstractionLayer.ExifInterface.ORIENTATION_ROTATE_270:
				angle = 270;
				break;
			case APIAbstractionLayer.ExifInterface.ORIENTATION_ROTATE_90:
				angle = 90;
				break;
			default:
				angle = 0;
			}
		} catch (Exception e) {
			Log.e(getClass(), e, "Can't use exif rotation iformation");
			angle = 0;
		}
		return angle;

	}

	/**
	 * Decodes the image tile by tile with a region decoder, scaling each tile
	 * directly onto the target bitmap.
	 * */
	private Bitmap decodeAsTiledScaledBitmap(FileDescriptor fd, TiledBitmapLoaderOptions options) throws IOException {
		// Below Honeycomb the method decodes nothing and returns null, which decodeScaledFile
		// passes on as a null result.
		Bitmap bmp = null;
		if (APIAbstractionLayer.SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB) {
			// to avoid mem trouble, we will always get the original bounds
			IntPointer originalWidth = new IntPointer();
			IntPointer originalHeight = new IntPointer();
			// Reads only the header, so the full-size bitmap is never allocated just to learn its
			// size.
			decodeBitmapSize(fd, originalWidth, originalHeight);

			/*
			 * now this is the magic to decide if we scale first and then tile,
			 * or if we use a default when scaling
			 */

			int samplingFactor = calculateSamplingFactor(originalWidth.val, originalHeight.val,
					options.maxWidthOrHeight, options.maxWidthOrHeight);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The options are shared by both paths: the sampled decode, and each tile decoded from
			// the region decoder. inSampleSize makes every decoded piece 1/samplingFactor of its
			// original size per side.
			opts.inInputShareable = true;
			opts.inPreferredConfig = options.config;
			opts.inScaled = false;
			opts.inTempStorage = new byte[32 * 1024];
			opts.inSampleSize = samplingFactor;

			// Estimate of the sampled bitmap's bytes. For example, with a sampled size of 500x375
			// at ARGB_8888 it is 500 * 375 * 4 = 750000, which is above the 262144 bytes that
			// decodeScaledFile passes, so the tiled path is taken.
			int sampledWidth = originalWidth.val / samplingFactor;
			int sampledHeight = originalHeight.val / samplingFactor;
			int bytesPerPixel = getBytesPerPixel(options.config);
			int regionSize = sampledWidth * sampledHeight * bytesPerPixel;

			if (regionSize > options.tileSizeInBytes) {
				// just do a region decode and add an option to do post scaling
				// afterwards
				APIAbstractionLayer.BitmapRegionDecoder brd = APIAbstractionLayer.getAPI().getBitmapRegionDecoder(fd,
						true);
				// The target size and the original-to-target scale come from
				// calculateScaledDimensions, which uses the full original size, not the sampled
				// size.
				IntPointer targetWidth = new IntPointer();
				IntPointer targetHeight = new IntPointer();
				FloatPointer targetScale = new FloatPointer();
				calculateScaledDimensions(originalWidth.val, originalHeight.val, options.maxWidthOrHeight, targetWidth,
						targetHeight, targetScale);

				Canvas targetCanvas;
				// A fixed output size is used only when both sides are nonzero. The drawing still
				// uses targetScale, so the image is laid out from the top-left corner at its
				// scaled size.
				if (options.outHeight != 0 && options.outWidth != 0) {
					bmp = Bitmap.createBitmap(options.outWidth, options.outHeight, options.config);
				} else {
					bmp = Bitmap.createBitmap(targetWidth.val, targetHeight.val, options.config);
				}
				targetCanvas = new Canvas(bmp);

				Rect r = new Rect();
				Rect srcR = new Rect();
				RectF scaledR = new RectF();
				// The square root of the byte budget is taken as a tile side in sampled pixels,
				// and times samplingFactor it is the side in original pixels; a budget of 262144
				// and a factor of 2 give 512 * 2 = 1024.
				int regionWidthOrHeight = (int) FloatMath.sqrt(options.tileSizeInBytes) * samplingFactor;
				/*
				 * first determine optimal best size so it fits in our mem
				 * region, NOW trying with fixed size only
				 */

				int copiedWidth = 0;
				int copiedHeight = 0;
				Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
				Bitmap lastRegionTile = null;
				Matrix matrix = null;
				// The matrix is only allocated when a rotation is requested, and it is reset for
				// each tile.
				if (options.rotationAngle != 0) {
					matrix = new Matrix();
				}
				// LOOP over all "tiles"
				while (copiedHeight < originalHeight.val) {
					// The last row of tiles is shorter when the height is not a multiple of the
					// tile side; for example, 3000 with a side of 1024 gives 1024, 1024 and 952.
					int currentRegionHeight = Math.min(originalHeight.val - copiedHeight, regionWidthOrHeight);

					// inner loop all X tiles at this y level
					while (copiedWidth < originalWidth.val) {
						// The same clamp applies across each row, so the last tile in a row can be
						// narrower than the others.
						int currentRegionWidth = Math.min(originalWidth.val - copiedWidth, regionWidthOrHeight);

						r.set(copiedWidth, copiedHeight, copiedWidth + currentRegionWidth, copiedHeight
								+ currentRegionHeight);

						// The tile's rectangle in original pixels, multiplied by targetScale,
						// gives where it lands in the target bitmap.
						scaledR.set(r.left * targetScale.val, r.top * targetScale.val, r.right * targetScale.val,
								r.bottom * targetScale.val);
						/*
						 * now as the region decoder might already scale the
						 * decoder, we need to scale again to the source rect
						 */
						srcR.set(0, 0, currentRegionWidth / samplingFactor, currentRegionHeight / samplingFactor);

						// reuse the last tile if it has the same dimensions
						if (lastRegionTile != null && lastRegionTile.getHeight() == srcR.bottom
								&& lastRegionTile.getWidth() == srcR.right) {
							// When the next tile has the same decoded size as the previous one,
							// its memory is passed to the decoder through inBitmap, so no new
							// bitmap is allocated.
							API8.BitmapOptions_setInBitmap(opts, lastRegionTile);
						} else {
							// When the size differs, as at the narrower last column, inBitmap is
							// cleared and the old tile is recycled before a new one is decoded.
							API8.BitmapOptions_setInBitmap(opts, null);
							if (lastRegionTile != null) {
								lastRegionTile.recycle();
							}
						}
						// decode region from <r> and draw it scaled onto our
						// target bmp
						lastRegionTile = brd.decodeRegion(r, opts);

						// Without rotation, the whole decoded tile (srcR) is drawn with filtering
						// into its scaled spot (scaledR).
						if (options.rotationAngle == 0) {
							targetCanvas.drawBitmap(lastRegionTile, srcR, scaledR, p);
						} else {
							matrix.reset();

							matrix.setScale(targetScale.val, targetScale.val);
							matrix.setTranslate(copiedWidth, copiedHeight);

							matrix.setRotate(options.rotationAngle);

							targetCanvas.drawBitmap(lastRegionTile, matrix, p);
						}
						// Advances in original pixels, matching the coordinates given to
						// decodeRegion.
						copiedWidth += currentRegionWidth;
					}
					copiedHeight += currentRegionHeight;
					// Goes back to the left edge before the next row of tiles.
					copiedWidth = 0;
				}
				// The last decoded tile, and then the region decoder, are released once every tile
				// has been drawn.
				if (lastRegionTile != null) {
					lastRegionTile.recycle();
				}
				brd.recycle();
			} else {
				// A small enough sampled image is decoded whole. The result is sampled only, not
				// scaled to maxWidthOrHeight.
				bmp = BitmapFactory.decodeFileDescriptor(fd, null, opts);
			}
		}

		return bmp;
	}

	/**
	 * Decodes at an integer sampling factor, then scales, and rotates when autoRotate is on, to
	 * fit maxHeightOrWidth. Returns null if the first decode gives nothing; the intermediate
	 * bitmap is recycled once a separate result exists.
	 */
	public ManagedBitmap decodeSampledScaledStream(InputStream file, int maxHeightOrWidth, Bitmap.Config bmapType,
			boolean autoRotate, String tag) {

		// The stream is read once, so the bounds pass, the decode and the EXIF read each read the image
		// from its start.
		byte[] data;
		try {
			// The whole stream is buffered in memory and the caller's stream is closed here; an
			// IOException becomes a RuntimeException.
			data = UtilIO.read(file);
			file.close();
		} catch (IOException e) {
			throw new RuntimeException("not able to load bitmap for " + tag, e);
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// A bounds-only pass over the buffered bytes gives the original size.
		BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opts);
		// decode a roughly sampled version of the original dimensions first
		int maxsize = opts.outHeight > opts.outWidth ? opts.outHeight : opts.outWidth;
		// A plain integer quotient, not rounded to a power of two. For example, 2500x2000 with a
		// maximum of 1000 gives 2, and the rough decode is 1250x1000.
		int samplingFac = maxsize / maxHeightOrWidth;
		samplingFac = samplingFac <= 0 ? 1 : samplingFac;
		opts.inJustDecodeBounds = false;

		opts.inPreferredConfig = bmapType;

		opts.inSampleSize = samplingFac;

		// decode now, this is seriously memory intense
		ManagedBitmap roughScaled = decodeStream(new ByteArrayInputStream(data), opts, tag + ".roughScaled");

		// A null decode result ends the method before any Exif work.
		if (roughScaled == null) {
			return null;
		}

		int angle = 0;
		if (autoRotate) {
			// Reads the Exif angle from a third stream over the same bytes.
			angle = getBitmapFactory().getEXIFRotationAngle(new ByteArrayInputStream(data));
		}
		ManagedBitmap fineScaled = null;
		// now determine the scale using the first (greatest) dimension
		maxsize = roughScaled.getHeight() > roughScaled.getWidth() ? roughScaled.getHeight() : roughScaled.getWidth();
		// In the 1250x1000 example, detailFac is 1.25, giving 1000 by 1000 / 1.25 = 800.
		float detailFac = maxsize / (float) maxHeightOrWidth;
		int nwidth = roughScaled.getHeight() < roughScaled.getWidth() ? maxHeightOrWidth : (int) (roughScaled
				.getWidth() / detailFac);
		int nheight = roughScaled.getHeight() > roughScaled.getWidth() ? maxHeightOrWidth : (int) (roughScaled
				.getHeight() / detailFac);

		// let's go through each item keeping ratio, adjusting width and height
		// to be <= max the max size, only is there is at least one component
		// which
		// would be too large otherwise
		if (nwidth == roughScaled.getWidth() && nheight == roughScaled.getHeight() && angle == 0) {
			// When the rough bitmap already has the target size and no rotation is needed, it is
			// returned as it is, still registered under the tag with ".roughScaled" added.
			fineScaled = roughScaled;
		} else {
			// 1000 / 1250 = 0.8 in the example, so createBitmap's mapped box gives a 1000x800
			// result.
			float scaleFac = maxHeightOrWidth / (float) maxsize;
			Matrix mat = new Matrix();
			// preScale after preRotate means points are scaled first and then rotated;
			// createBitmap then moves the rotated box back to the origin.
			mat.preRotate(angle);
			mat.preScale(scaleFac, scaleFac);
			Log.d(WDYBitmapFactory.class, "creating finescaled ", nwidth, "x", nheight, "fac=", detailFac,
					" from maxsize=", maxsize);
			// Goes through the managed createBitmap, which takes mBitmapLock again, reentrantly,
			// and may page out or retry on OOM.
			fineScaled = getBitmapFactory().createBitmap(roughScaled.getBitmap(), 0, 0, roughScaled.getWidth(),
					roughScaled.getHeight(), mat, true, tag);
			if (fineScaled != null) {
				// free the intermediate bitmap
				if (fineScaled.getBitmap() != roughScaled.getBitmap()) {
					// The rough bitmap is recycled only when the result is a different object,
					// because createBitmap can return its source unchanged.
					roughScaled.recycle();
				}
			}
		}
		return fineScaled;
	}

	/**
	 * Same two-step sampled and fine scaling as the stream variant, but reading the file by path;
	 * the bounds pass, the decode and the Exif read each open the file separately.
	 */
	public ManagedBitmap decodeSampledScaledFile(String file, int maxHeightOrWidth, Bitmap.Config bmapType,
			boolean autoRotate, String tag) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// On a file that cannot be decoded, outWidth and outHeight are -1, and the later decode
		// then returns null, which is logged and returned.
		BitmapFactory.decodeFile(file, opts);
		// decode a roughly sampled version of the original dimensions first
		int maxsize = opts.outHeight > opts.outWidth ? opts.outHeight : opts.outWidth;
		int samplingFac = maxsize / maxHeightOrWidth;
		samplingFac = samplingFac <= 0 ? 1 : samplingFac;
		opts.inJustDecodeBounds = false;

		opts.inPreferredConfig = bmapType;

		opts.inSampleSize = samplingFac;

		// decode now, this is seriously memory intense
		ManagedBitmap roughScaled = decodeFile(file, opts, tag + ".roughScaled");

		// decodeFile returns null when the decoder does, and this method logs that and returns
		// null.
		if (roughScaled == null) {
			Log.w(getClass(), "cannot decode image " + file);
			return null;
		}

		int angle = 0;
		if (autoRotate) {
			// The angle is 0 unless autoRotate is set.
			angle = getBitmapFactory().getEXIFRotationAngle(file);
		}
		ManagedBitmap fineScaled = null;
		// now determine the scale using the first (greatest) dimension
		maxsize = roughScaled.getHeight() > roughScaled.getWidth() ? roughScaled.getHeight() : roughScaled.getWidth();
		float detailFac = maxsize / (float) maxHeightOrWidth;
		int nwidth = roughScaled.getHeight() < roughScaled.getWidth() ? maxHeightOrWidth : (int) (roughScaled
				.getWidth() / detailFac);
		int nheight = roughScaled.getHeight() > roughScaled.getWidth() ? maxHeightOrWidth : (int) (roughScaled
				.getHeight() / detailFac);

		// let's go through each item keeping ratio, adjusting width and height
		// to be <= max the max size, only is there is at least one component
		// which
		// would be too large otherwise
		if (nwidth == roughScaled.getWidth() && nheight == roughScaled.getHeight() && angle == 0) {
			// Returned without a second allocation when no change is needed.
			fineScaled = roughScaled;
		} else {
			float scaleFac = maxHeightOrWidth / (float) maxsize;
			Matrix mat = new Matrix();
			mat.preRotate(angle);
			mat.preScale(scaleFac, scaleFac);
			Log.d(WDYBitmapFactory.class, "creating finescaled ", nwidth, "x", nheight, "fac=", detailFac,
					" from maxsize=", maxsize);
			fineScaled = getBitmapFactory().createBitmap(roughScaled.getBitmap(), 0, 0, roughScaled.getWidth(),
					roughScaled.getHeight(), mat, true, tag);
			if (fineScaled != null) {
				// free the intermediate bitmap
				if (fineScaled.getBitmap() != roughScaled.getBitmap()) {
					roughScaled.recycle();
				}
			}
		}
		return fineScaled;
	}

	/**
	 * Decodes through decodeAsTiledScaledBitmap with a 256 KiB tile budget. A nonzero
	 * targetQuadraticSize sets both output sides; with 0, the size from calculateScaledDimensions
	 * is used.
	 */
	public ManagedBitmap decodeScaledFile(String file, int maxWidthOrHeight, boolean autoRotate,
			int targetQuadraticSize, Bitmap.Config config, String tag) {

		dirtyCheck();
		if (mLocking)
			mBitmapLock.lock();
		// The stream stays open through the whole decode because the region decoder and the plain
		// decode both read from its file descriptor, and the outer finally closes it.
		FileInputStream fis = null;
		try {
			ManagedBitmap bitmap = null;
			try {
				fis = new FileInputStream(file);
				FileDescriptor fd = fis.getFD();

				TiledBitmapLoaderOptions options = new TiledBitmapLoaderOptions();
				options.config = config;
				options.maxWidthOrHeight = maxWidthOrHeight;
				options.tileSizeInBytes = 256 * 1024; /* 2^18 bytes */
				// Both sides get the same value, so a nonzero size always makes a square bitmap.
				options.outHeight = targetQuadraticSize;
				options.outWidth = targetQuadraticSize;
				if (autoRotate)
					options.rotationAngle = getEXIFRotationAngle(file);

				// Returns null below Honeycomb, and that null is returned without registering
				// anything.
				Bitmap bmp = decodeAsTiledScaledBitmap(fd, options);
				if (bmp == null)
					return null;
				bitmap = new ManagedBitmap(this, bmp, tag);
				add(bitmap);
				return bitmap;
			} catch (OutOfMemoryError oom) {
				Log.e(getClass(), oom, "got OOM, trying to page out...");
				if (!freeMemByPaging()) {
					throw new OutOfMemoryError("not able to load bitmap for " + tag);
				}
				// The retry runs the whole method again, reopening the file and reading Exif
				// again, while this call's stream is still open.
				bitmap = decodeScaledFile(file, maxWidthOrHeight, autoRotate, targetQuadraticSize, config, tag);
				return bitmap;
			} catch (Throwable t) {
				logAll();
				throw new RuntimeException("not able to load bitmap for " + tag, t);
			}
		} finally {
			// Releases the lock first, then closes the stream, and only logs a failure to close.
			if (mLocking)
				mBitmapLock.unlock();
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					Log.e(getClass(), e, "can't close");
				}
			}
		}
	}

	/**
	 * Decodes through a file descriptor with the caller's options, which may set a sample size or
	 * config; a null decode result returns null without throwing.
	 */
	public ManagedBitmap decodeFile(String file, BitmapFactory.Options options, String tag) {
		ManagedBitmap bitmap = null;
		dirtyCheck();
		if (mLocking)
			mBitmapLock.lock();
		FileInputStream fis = null;
		try {
			try {
				fis = new FileInputStream(file);
				FileDescriptor fd = fis.getFD();

				// The caller's options object is used as given; sample size, config and any other
				// settings it holds apply to this decode.
				Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);
				if (bmp == null)
					return null;
				bitmap = new ManagedBitmap(this, bmp, tag);
				add(bitmap);
				return bitmap;
			} catch (OutOfMemoryError oom) {
				Log.e(getClass(), oom, "got OOM, trying to page out...");
				if (!freeMemByPaging()) {
					throw new OutOfMemoryError("not able to load bitmap for " + tag);
				}
				// The retry reuses the same options object and reopens the file.
				bitmap = decodeFile(file, options, tag);
				return bitmap;
			} catch (Throwable t) {
				logAll();
				throw new RuntimeException("not able to load bitmap for " + tag, t);
			}
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					Log.e(getClass(), e, "can't close");
				}
			}
		}

	}

	/**
	 * The finally always closes the stream, so the caller must not read from it afterwards;
	 * decodeSampledScaledStream relies on this to close its in-memory streams.
	 */
	public ManagedBitmap decodeStream(InputStream fis, BitmapFactory.Options options, String tag) {
		ManagedBitmap bitmap = null;
		dirtyCheck();
		if (mLocking)
			mBitmapLock.lock();
		try {
			Bitmap bmp = BitmapFactory.decodeStream(fis, null, options);
			if (bmp == null)
				return null;

			bitmap = new ManagedBitmap(this, bmp, tag);
			add(bitmap);

			return bitmap;
		} catch (OutOfMemoryError oom) {
			Log.e(getClass(), oom, "got OOM, trying to page out...");

			if (!freeMemByPaging()) {
				throw new OutOfMemoryError("not able to load bitmap for " + tag);
			}

			// The retry decodes from the same stream object that the failed attempt had already
			// read from.
			bitmap = decodeStream(fis, options, tag);
			return bitmap;
		} catch (Throwable t) {
			logAll();
			throw new RuntimeException("not able to load bitmap for " + tag, t);
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
			// A failure to close is only logged.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					Log.e(getClass(), e, "can't close");
				}
			}
		}

	}

	/**
	 * Decodes the resource with default options. There is no OOM retry: an OutOfMemoryError is
	 * caught as a Throwable and wrapped in a RuntimeException.
	 */
	public ManagedBitmap decodeResource(Resources resources, int id, String tag) {
		dirtyCheck();
		if (mLocking)
			mBitmapLock.lock();
		try {
			Bitmap bmp = BitmapFactory.decodeResource(resources, id);
			if (bmp == null)
				return null;
			ManagedBitmap bmap = new ManagedBitmap(this, bmp, tag);
			add(bmap);

			return bmap;
		} catch (Throwable t) {
			logAll();
			throw new RuntimeException("not able to load bitmap for " + tag, t);
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
		}

	}

	/**
	 * Unlike the other resource variant, it runs no dirtyCheck, and it opens the raw resource so
	 * that the caller's options can be applied.
	 */
	public ManagedBitmap decodeResource(Resources resources, int id, BitmapFactory.Options options, String tag) {
		if (mLocking)
			mBitmapLock.lock();
		try {
			// The stream is closed after a normal decode; if the decode throws, the close here is
			// skipped.
			InputStream in = resources.openRawResource(id);
			Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bmp == null)
				return null;

			ManagedBitmap bmap = new ManagedBitmap(this, bmp, tag);
			add(bmap);

			return bmap;
		} catch (Throwable t) {
			logAll();
			throw new RuntimeException("not able to load bitmap for " + tag, t);
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
		}
	}

	/**
	 * Decodes length bytes from offset without options; any failure, OOM included, becomes a
	 * RuntimeException with no paging.
	 */
	public ManagedBitmap decodeByteArray(byte[] data, int offset, int length, String tag) {
		if (mLocking)
			mBitmapLock.lock();
		try {
			Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length);
			if (bmp == null)
				return null;
			ManagedBitmap bmap = new ManagedBitmap(this, bmp, tag);
			add(bmap);
			return bmap;
		} catch (Throwable t) {
			logAll();
			throw new RuntimeException("not able to load bitmap for " + tag, t);
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
		}

	}

	/**
	 * Copies src into a new registered bitmap. A null copy returns null, and the source itself is
	 * neither recycled nor registered.
	 */
	public ManagedBitmap copy(android.graphics.Bitmap src, android.graphics.Bitmap.Config config, boolean isMutable,
			String tag) {
		if (mLocking)
			mBitmapLock.lock();
		try {
			Bitmap bmp = src.copy(config, isMutable);
			if (bmp == null)
				return null;
			ManagedBitmap bmap = new ManagedBitmap(this, bmp, tag);
			add(bmap);

			return bmap;
		} catch (Throwable t) {
			logAll();
			throw new RuntimeException("not able to load bitmap for " + tag, t);
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
		}
	}

	/**
	 * Loads the MINI_KIND thumbnail from the media store. Returns null if the
	 * id is -1 or the media store is disabled on this device.
	 * */
	public ManagedBitmap loadOrDecodeMiniKindWithMediaStore(Context context, long id, String tag) {
		// Both conditions are checked before locking; when either fails, nothing is locked and
		// null is returned.
		if (id != -1 && mMediaStoreEnabled) {
			if (mLocking)
				mBitmapLock.lock();
			try {
				APIAbstractionLayer.Thumbnails thumbnails = APIAbstractionLayer.getAPI()
						.getMediaStore_Images_Thumbnails();
				// 1 = MINI_KIND
				Bitmap bmp = thumbnails.getThumbnail(context.getContentResolver(), id, 1, null);
				if (bmp == null)
					return null;

				ManagedBitmap bmap = new ManagedBitmap(this, bmp, tag);
				add(bmap);
				return bmap;
			} catch (Throwable t) {
				logAll();
				throw new RuntimeException("not able to load bitmap for " + tag, t);
			} finally {
				if (mLocking)
					mBitmapLock.unlock();
			}
		}
		return null;
	}

	/**
	 * Recycles the wrapped bitmap if it is still live. Callers reach it through ManagedBitmap, and
	 * the entry itself stays in the list until a cleanup finds its reference cleared.
	 */
	protected void destroyBitmap(ManagedBitmap bmp) {
		if (mLocking)
			mBitmapLock.lock();
		try {
			if (bmp.mBitmap != null && !bmp.mBitmap.isRecycled()) {
				bmp.mBitmap.recycle();
			}
			// The scan runs only when the list size changed since the last destroy. For example,
			// 10 entries then and 12 now triggers it, and the new size is stored afterwards.
			if (mLastUsedBitmapsLoad != mBitmaps.size()) {
				cleanupDeadReferences();
			}

			mLastUsedBitmapsLoad = mBitmaps.size();
		} finally {
			if (mLocking)
				mBitmapLock.unlock();
		}
	}

	/**
	 * Removes entries whose referent has been collected. Each list is scanned under its own hold
	 * of mListLock, and the log line is written after the lock is released.
	 */
	public void cleanupDeadReferences() {
		// now update list with existing items only
		int dead;
		// Iterator.remove is used, so the lists are changed in place without a separate copy.
		mListLock.lock();
		try {
			dead = 0;
			Iterator<WeakReference<ManagedBitmap>> it = mBitmaps.iterator();
			WeakReference<ManagedBitmap> r;
			while (it.hasNext()) {
				r = it.next();
				ManagedBitmap bmp = r.get();
				if (bmp == null) {
					dead++;
					it.remove();
				}
			}
		} finally {
			mListLock.unlock();
		}
		if (dead > 0) {
			Log.d(getClass(), "removed ", dead, " dead managed weak references");
		}
		// An unmanaged entry counts as dead only when its weak reference is cleared; a recycled
		// but reachable bitmap is kept.
		mListLock.lock();
		try {
			dead = 0;
			Iterator<UnmanagedBitmapHolder> it = mUnmanagedBitmaps.iterator();
			UnmanagedBitmapHolder r;
			while (it.hasNext()) {
				r = it.next();
				Bitmap bmp = r.bmp.get();
				if (bmp == null) {
					dead++;
					it.remove();
				}
			}
		} finally {
			mListLock.unlock();
		}
		if (dead > 0) {
			Log.d(getClass(), "removed ", dead, " dead unmanaged weak references");
		}
	}

	/**
	 * Counts live, recycled and dead entries in both lists, and sums the bytes of live bitmaps
	 * that are not recycled, all under a single hold of mListLock.
	 */
	public void logStats() {
		mListLock.lock();
		int dead = 0;
		int recycled = 0;
		int currentAlloc = 0;
		int usedObjects = 0;

		int unmanagedObjectsUsed = 0;
		int unmanagedObjectsDead = 0;
		int unmanagedObjectsRecycled = 0;

		try {
			Iterator<WeakReference<ManagedBitmap>> it = mBitmaps.iterator();
			WeakReference<ManagedBitmap> r;
			while (it.hasNext()) {
				r = it.next();
				ManagedBitmap bmp = r.get();
				if (bmp == null) {
					dead++;
				} else {
					usedObjects++;
					if (bmp.isRecycled()) {
						recycled++;
					} else {
						currentAlloc += bmp.getSize();
					}
				}
			}
			Iterator<UnmanagedBitmapHolder> it2 = mUnmanagedBitmaps.iterator();
			UnmanagedBitmapHolder r2;
			while (it2.hasNext()) {
				r2 = it2.next();
				Bitmap bmp = r2.bmp.get();
				if (bmp == null) {
					unmanagedObjectsDead++;
				} else {
					unmanagedObjectsUsed++;
					if (bmp.isRecycled()) {
						unmanagedObjectsRecycled++;
					} else {
						// The holder's size() gives 0 once its bitmap is recycled or collected,
						// but only live, non-recycled bitmaps reach this line anyway.
						currentAlloc += r2.size();
					}
				}
			}
			float mb = currentAlloc / 1024f / 1024f;
			Log.w(getClass(), "---------------------------------------------");
			Log.w(getClass(), "having dead weak references: ", dead, " objects");
			Log.w(getClass(), "having recycled but still in use: ", recycled, " objects");
			Log.w(getClass(), "having in use: ", usedObjects, " objects");
			Log.w(getClass(), "---------------------------------------------");
			Log.w(getClass(), "unmanaged: having dead weak references: ", unmanagedObjectsDead, " objects");
			Log.w(getClass(), "unmanaged: having recycled but still in use: ", unmanagedObjectsRecycled, " objects");
			Log.w(getClass(), "unmanaged: having in use: ", unmanagedObjectsUsed, " objects");
			Log.w(getClass(), "=============================================");
			// This total counts only the managed list, dead entries included; unmanaged entries
			// are left out.
			Log.w(getClass(), "having total: ", mBitmaps.size(), " objects (dead + use)");

			Log.w(getClass(), "total space ", mb, " MBytes (", currentAlloc, " Bytes)");
		} finally {
			mListLock.unlock();
		}

	}

	/**
	 * Logs every entry in both lists. idx keeps counting into the unmanaged list, so with 3
	 * managed entries the first unmanaged entry is reported at index 3.
	 */
	public void logDump() {
		mListLock.lock();
		try {
			int idx = 0;
			Iterator<WeakReference<ManagedBitmap>> it = mBitmaps.iterator();
			WeakReference<ManagedBitmap> r;
			while (it.hasNext()) {
				r = it.next();
				ManagedBitmap bmp = r.get();
				if (bmp == null) {
					Log.d(getClass(), "dead reference at " + idx);
				} else {
					if (bmp.isRecycled()) {
						Log.d(getClass(), "recycled but still in use - ", bmp.toString());
					} else {
						Log.d(getClass(), "in use - ", bmp.toString());
					}
				}
				idx++;
			}
			Iterator<UnmanagedBitmapHolder> it2 = mUnmanagedBitmaps.iterator();
			UnmanagedBitmapHolder r2;
			while (it2.hasNext()) {
				r2 = it2.next();
				Bitmap bmp = r2.bmp.get();
				if (bmp == null) {
					// Dead unmanaged entries are logged with the running index, continuing the
					// managed count.
					Log.d(getClass(), "dead unmanaged reference at " + idx);
				} else {
					if (bmp.isRecycled()) {
						Log.d(getClass(), "unmanaged recycled but still in use - ", r2.toString());
					} else {
						Log.d(getClass(), "unmanaged in use - ", r2.toString());
					}
				}
			}
		} finally {
			mListLock.unlock();
		}
	}

	public void logAll() {
		logDump();
		logStats();
	}

	/**
	 * Recycles every live managed bitmap and empties the managed list, logging both lists before
	 * and after. The unmanaged list is left as it is.
	 */
	public void clear() {
		logAll();
		Log.w(getClass(), "destroying all ManagedBitmaps...");
		mListLock.lock();
		try {

			Iterator<WeakReference<ManagedBitmap>> it = mBitmaps.iterator();
			WeakReference<ManagedBitmap> r;

			while (it.hasNext()) {
				r = it.next();
				ManagedBitmap bmp = r.get();

				if (bmp != null && bmp.mBitmap != null && !bmp.mBitmap.isRecycled()) {
					bmp.mBitmap.recycle();
				}
				// Every entry is removed, live or dead, so ManagedBitmaps still held elsewhere are
				// no longer tracked.
				it.remove();
			}
		} finally {
			mListLock.unlock();
		}
		Log.w(getClass(), "...destroyed all ManagedBitmaps.");
		logAll();
	}

	/**
	 * Returns twice the free Java heap minus the native bytes in use. For example, a 64 MiB limit
	 * with 40 MiB used leaves 24 MiB; 30 MiB of native use gives 24 - 6 = 18 MiB.
	 */
	public long getAllocCapacity() {
		long maxVM = Runtime.getRuntime().maxMemory();
		long vmUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long vmFree = maxVM - vmUsed;

		Debug.getNativeHeapSize();
		long nativeUsed = Debug.getNativeHeapAllocatedSize() - Debug.getNativeHeapFreeSize();
		// Native use is taken out of the Java heap headroom, which treats both heaps as sharing
		// the single maxMemory limit.
		long nativeFree = vmFree - nativeUsed;

		return vmFree + nativeFree;

	}

	/**
	 * With the figures above, 64 - 18 = 46 MiB, which dirtyCheck compares with its 16 MiB limit.
	 */
	public long getUsedCapacity() {
		return Runtime.getRuntime().maxMemory() - getAllocCapacity();
	}

	/**
	 * Needs paging on, a live bitmap that is not paged out or recycled, supportsAutoPaging, and
	 * free capacity of at least getSize bytes, because pageOut copies the pixels into a heap
	 * buffer that size.
	 */
	public boolean isPageable(ManagedBitmap bmp) {
		if (mPagingEnabled && bmp != null && !bmp.isPagedOut() && bmp.supportsAutoPaging() && !bmp.isRecycled()) {
			int neededSize = bmp.getSize();
			// If the estimate is below the bitmap's size, the bitmap is skipped and a warning is
			// logged.
			long avail = getAllocCapacity();
			if (avail < neededSize) {
				Log.w(getClass(), "bitmap ", bmp.toString(), " is not pageable because of low-memory, avail: " + avail);
			} else {
				return true;
			}

		}
		return false;
	}

	/**
	 * Pages out every registered bitmap that is pageable and was last used before the threshold,
	 * then requests a GC. Returns true only if the summed size is nonzero; with paging off it
	 * returns false at once.
	 */
	public boolean freeMemByPaging() {
		logAll();
		if (mPagingEnabled) {
			Log.w(getClass(), "try to free up some mem");
			logAll();
			int freedBytes = 0;
			// pageOut takes mBitmapLock, so it is taken before mListLock here, in the same order as
			// the create and decode methods, which call add while holding it.
			mBitmapLock.lock();
			mListLock.lock();
			try {
				Iterator<WeakReference<ManagedBitmap>> it = mBitmaps.iterator();
				WeakReference<ManagedBitmap> r;
				ManagedBitmap bmp;
				// arbitrary time frame for "not recently used"
				final long threshold = System.nanoTime() - 50000;
				while (it.hasNext()) {
					r = it.next();
					bmp = r.get();
					// The threshold is 50000 ns, or 50 microseconds, before now on the
					// System.nanoTime clock, so mLastUsed must be recorded on that same clock for
					// the comparison to mean anything.
					if (bmp != null && bmp.mLastUsed < threshold && isPageable(bmp)) {
						pageOut(bmp);
						freedBytes += bmp.getSize();
					} else {
						Log.w(getClass(), "can not page out: ", bmp);
					}

				}
			} finally {
				mListLock.unlock();
				mBitmapLock.unlock();
			}
			// Asks the VM to collect after the pixel buffers and recycled bitmaps are released.
			System.gc();
			Log.w(getClass(), "paged bitmaps out, freeing: ", freedBytes, " Bytes");
			logAll();
			// The caller retries its allocation only on true; on false it throws an
			// OutOfMemoryError.
			return freedBytes == 0 ? false : true;
		}
		return false;
	}

	/**
	 * Writes the pixels to the bitmap's page file, recycles the native bitmap and marks it paged
	 * out. Any failure becomes a RuntimeException.
	 */
	public void pageOut(ManagedBitmap bmp) {
		if (!mPagingEnabled) {
			throw new RuntimeException("can't page out bitmap, paging not enabled");
		}
		mBitmapLock.lock();
		try {
			// Allocates a heap buffer of getSize bytes, which is the allowance isPageable checks
			// for.
			ByteBuffer buffer = ByteBuffer.allocate(bmp.getSize());
			bmp.mBitmap.copyPixelsToBuffer(buffer);
			bmp.mBitmap.recycle();
			// copyPixelsToBuffer advances the buffer's position, so it is moved back to 0 to let
			// the channel write the pixels from the start.
			buffer.rewind();

			// The file name comes from the bitmap's page id, so pageIn must use the same id to
			// find it.
			File f = new File(mPageFolder, bmp.getPageId() + ".bin");
			FileOutputStream fos = new FileOutputStream(f);
			FileChannel channel = fos.getChannel();
			channel.write(buffer);
			fos.close();

			// The paged-out flag is set only after the file has been written and closed; on
			// failure the exception is thrown before this line.
			bmp.setPagedOut(true);
			Log.d(getClass(), "Paged out and recycled ", bmp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			mBitmapLock.unlock();
		}
	}

	/**
	 * Reads the page file back into a new bitmap of the same width, height and config, and clears
	 * the paged-out flag. It needs the file pageOut wrote, in the current swap folder.
	 */
	public void pageIn(ManagedBitmap bmp) {
		if (!mPagingEnabled) {
			throw new RuntimeException("can't page in bitmap, paging not enabled");
		}
		mBitmapLock.lock();
		try {
			// The buffer is getSize bytes, the same size pageOut wrote.
			ByteBuffer buffer = ByteBuffer.allocate(bmp.getSize());

			File f = new File(mPageFolder, bmp.getPageId() + ".bin");
			FileInputStream fis = new FileInputStream(f);
			FileChannel channel = fis.getChannel();
			channel.read(buffer);
			// The channel read leaves the position at the end of the data, so it is rewound before
			// the pixels are copied back in.
			buffer.rewind();

			// The new native bitmap replaces the recycled one in the same ManagedBitmap, so
			// holders of that wrapper keep working.
			bmp.mBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
			bmp.mBitmap.copyPixelsFromBuffer(buffer);

			fis.close();
			bmp.setPagedOut(false);
			Log.d(getClass(), "Paged in ", bmp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			mBitmapLock.unlock();
		}
	}

	/**
	 * Options for the tiled decode. maxWidthOrHeight is the target's longer side, tileSizeInBytes
	 * the per-tile budget, and the output size applies only when outWidth and outHeight are both
	 * nonzero. A rotationAngle of 0 means no rotation.
	 */
	public static class TiledBitmapLoaderOptions {
		public int outWidth;
		public int outHeight;
		public Bitmap.Config config;
		public int maxWidthOrHeight;
		public int tileSizeInBytes;
		public int rotationAngle;
	}

	/**
	 * Entry for a bitmap created outside the factory. It holds a weak reference, so tracking never
	 * keeps the bitmap alive, along with its byte size and tag.
	 */
	private static class UnmanagedBitmapHolder {
		public int size;
		public WeakReference<Bitmap> bmp;
		public String tag;

		public UnmanagedBitmapHolder(Bitmap bmp) {
			this.bmp = new WeakReference<Bitmap>(bmp);
			// The size is taken once, from row bytes times height, because it cannot be read after
			// the bitmap is gone.
			size = bmp.getRowBytes() * bmp.getHeight();
		}

		@Override
		public String toString() {
			return "ManagedBitmap (" + size() + ") - " + tag;
		}

		/**
		 * Gives 0 once the bitmap is collected or recycled, and the recorded size otherwise.
		 */
		public int size() {
			Bitmap bmap = bmp.get();
			return bmap == null || bmap.isRecycled() ? 0 : size;
		}
	}
}
