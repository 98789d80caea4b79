/*
 * Decodes, encodes, creates and converts bitmaps on Android, preferring a native libjpeg-turbo
 * path and falling back to the platform BitmapFactory. A decode checks the file ending, optionally
 * applies the EXIF orientation to the compressed data, decompresses straight to a size the native
 * decoder reaches, then finishes with an exact resize through GraphicOperations. Any exception in
 * that path reroutes the same request to a platform decode that samples down, then scales and
 * rotates with a Matrix. Native decodes on one instance share a Semaphore counted in kilobytes, so
 * concurrent large decodes wait for each other instead of exceeding the budget. JPEG encoding also
 * goes native, other formats through Bitmap.compress.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;

import de.brilaro.android.core.api.API10;
import de.brilaro.android.core.api.API11;
import de.brilaro.android.core.api.APIAbstractionLayer;
import de.brilaro.android.core.utils.UtilsSystem;
import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.gplus.ImageOrientation;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.IBitmapFactory;
import de.brilaro.graphics.internal.DefaultBitmapFactoryImpl;
import de.brilaro.graphics.internal.DefaultBitmapImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import org.slf4j.LoggerFactory;

/**
 * Overrides the DefaultBitmapFactoryImpl operations it can serve with native or platform code;
 * colorspace conversions it does not handle still go to the superclass.
 */
@SuppressWarnings({"deprecation", "unused"})
@Deprecated
public class BitmapFactoryJpegTurbo extends DefaultBitmapFactoryImpl {
	// Gates the Log.d traces in decodeFileAndroid; as a compile-time constant, false would drop
	// those blocks entirely.
	private static final boolean DEBUG = true;
	
	
	static {
		// Loads the native library once, when the class is initialized, before any constructor or
		// static method here runs; if the library cannot be found, initialization fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("Graphics");
	}

	private int           mMaxDecodePixels = 25 * 1000 * 1000;

	// Passed to the native decompress and compress calls together with mSwappingFilePattern.
	private boolean       mSwappingEnabled = true;
	// Byte budget handed to each native decompress; the constructor sets it to half of the total
	// device memory.
	private int mAllowedRAM;
	// Absolute path on external storage with a %d placeholder, handed to the native transform,
	// decompress and compress calls.
	private String mSwappingFilePattern;
	// Capacity of memoryLock in kilobytes and the largest single reservation decodeFileNative
	// accepts; a larger request fails before any waiting.
	private int maxKBytesAllowed;
	// Permits are kilobytes; decodeFileNative takes width*height*8/1024 of them for the whole
	// decompression and returns them in a finally block.
	private Semaphore memoryLock;
	
	// Both budgets come from UtilsSystem.TOTAL_DEVICE_MEMORY: for 1 GiB, mAllowedRAM becomes
	// 536,870,912 bytes and the semaphore gets 1,048,576*0.5 = 524,288 kilobyte permits.
	public BitmapFactoryJpegTurbo() {
		//TODO use a better RAM limit ?
		mAllowedRAM = (int) UtilsSystem.TOTAL_DEVICE_MEMORY;
		Log.w(getClass(), "having total device memory "+mAllowedRAM);
		// The compound assignment multiplies as float and narrows back to int implicitly.
		mAllowedRAM *= 0.5f; //TODO totally arbitrary, measure this better
		Log.w(getClass(), "will use for libjpeg max. "+mAllowedRAM);

		mSwappingFilePattern = new File(Environment.getExternalStorageDirectory(), "data%d.swap").getAbsolutePath();
		//although totally arbitrary, a full memory usage will start to get some trouble. JPEGTurbo will work with swapping, but it is much slower
		// so dont let us do keep in mind, that this may be decreased by other allocations (which are not registered for size)
		//TODO it would be better if we could catch the low memory event
		maxKBytesAllowed = (int) ((UtilsSystem.TOTAL_DEVICE_MEMORY/1024)*0.5f);
		memoryLock = new Semaphore(maxKBytesAllowed);
		
	}

	// Returns whatever factory BitmapFactoryFactory is configured with; the cast throws
	// ClassCastException when that factory is of another type.
	public static BitmapFactoryJpegTurbo getInstance() {
		return (BitmapFactoryJpegTurbo) BitmapFactoryFactory.getInstance().getBitmapFactory();
	}

	/**
	 * Converts internal IBitmap into android bitmap instance. This SHOULD NOT create a copy. Since
	 * this method respects external data sources, changes behave as expected.
	 * 
	 * @param bmp to be converted bitmap
	 * @return an new instance if android bitmap or the underlying data buffer if applicable
	 */
	public static Bitmap convert(IBitmap bmp) {
		// Only WDYBitmapBuffer instances can be wrapped; every other IBitmap throws
		// NotYetImplementedException.
		if (!(bmp instanceof WDYBitmapBuffer)) {
			throw new NotYetImplementedException();
		}
		return WDYBitmapBuffer.createAndroidBitmap((WDYBitmapBuffer) bmp);
	}

	// Returns null when the name ends in .jpg or .jpeg in any letter case, otherwise a non-null
	// string for the error message: the upper-cased ending, or the whole name when it has no dot
	// or is shorter than four characters. For example "IMG.Jpeg" gives null, "a.png" gives "PNG"
	// and "abc" gives "abc".
	@SuppressWarnings("null")
	private String isFileFormatSupported(String fname) {
		if (fname.length() >= 4) {
			int idxDot = fname.lastIndexOf(".");
			if (idxDot >= 0) {
				String ending = fname.substring(idxDot + 1).toUpperCase();
				if (ending.equals("JPG")) {
					ending = null;
				} else if (ending.equals("JPEG")) {
					ending = null;
				} else {
					// unsupported format
				}
				return ending;
			}
		}
		// no recognizable file ending, reported as unsupported
		return fname;
	}

	// Ignores dataSourceHint and always asks for hint 1, which in the next overload decodes
	// natively into a platform Bitmap, without scaling or auto rotation.
	@Override
	public IBitmap decode(String fname, int dataSourceHint) throws IOException {
		return decode(fname, null, 1, false);
	}

	// Hint 0 decodes into a native direct buffer, every other hint into a Bitmap-backed buffer.
	// Only Exception subclasses trigger the platform retry; the OutOfMemoryError thrown by
	// decodeFileNative for oversized images passes through to the caller.
	@Override
	public WDYBitmapBuffer decode(String fname, ScaleOptions scale, int dataSourceHint,
			boolean autoRotate) throws IOException {
		WDYBitmapBuffer buffer = null;
		try{
			if (dataSourceHint == 0) {
				buffer = decodeFileNative(fname, scale, autoRotate, false);
			} else {
				buffer = decodeFileNative(fname, scale, autoRotate, true);
			}
		}catch(Exception ex){
			// The cause is logged only through its toString, without the stack trace.
			LoggerFactory.getLogger(getClass()).error("failed to decode with JpegTurbo. Retry with stock factory. Cause: {}", ex.toString());
			buffer = decodeFileAndroid(fname, scale, autoRotate);
		}
		return buffer;
	}

	// Reads the whole compressed file into a direct buffer and, for a non-zero rotation, runs the
	// native transform on the compressed data, so no pixels are decompressed here. The unrotated
	// buffer is destroyed once the rotated one exists, and the transform handle is released even
	// when transform throws.
	private JNINative.DirectBuffer loadAndRotate(String srcFile, int rotation, Dimension bsize)
			throws IOException {
		JNINative.DirectBuffer img = LibJPEGTurbo.readIntoMemory(srcFile);
		if (rotation != 0) {
			
			long hnd = LibJPEGTurbo.initTransform();
			try {
				final JNINative.DirectBuffer rotatedTarget = LibJPEGTurbo.transform(hnd,
						img.getByteBuffer(), 0, 0, bsize.getWidth(), bsize.getHeight(), false,
						256, rotation, 0, false,
						mSwappingFilePattern);
				img.destroy();
				img = rotatedTarget;
			} finally {
				LibJPEGTurbo.destroy(hnd);
			}
		}
		return img;
	}

	private JNINative.DirectBuffer load(String srcFile) throws IOException {
		return LibJPEGTurbo.readIntoMemory(srcFile);
	}

	// Swaps width and height for quarter turns of 90 or 270 degrees; 0, 180 and any other value
	// return the same Dimension instance.
	private Dimension getRotatedSize(Dimension dim, int rotation) {
		int rot = rotation;
		if (rot == 90 || rot == 270) {
			return new Dimension(dim.getHeight(), dim.getWidth());
		}
		return dim;
	}

	// Resizes only when the size differs; in that case src is destroyed and the caller must use
	// the returned buffer instead. Equal sizes return src itself.
	private WDYBitmapBuffer fineScale(WDYBitmapBuffer src, int w, int h, boolean optimizeForAndroid) {
		if (src.getWidth() != w || src.getHeight() != h) {
			WDYBitmapBuffer scaled = GraphicOperations.scale(src, w, h, true,
					optimizeForAndroid);
			src.destroy();
			src = scaled;
		}
		return src;
	}

	// Crops and transforms source into a new Bitmap, throwing OutOfMemoryError when allocation
	// returns null. An immutable source with the full rectangle and no or an identity matrix is
	// returned as is, so callers must compare the result with the source before recycling.
	public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m,
			boolean filter) {

		if (x + width > source.getWidth()) {
			throw new IllegalArgumentException("x + width must be <= bitmap.width()");
		}
		if (y + height > source.getHeight()) {
			throw new IllegalArgumentException("y + height must be <= bitmap.height()");
		}

		// check if we can just return our argument unchanged
		if (!source.isMutable() && x == 0 && y == 0 && width == source.getWidth()
				&& height == source.getHeight()
				&& (m == null || m.isIdentity())) {
			return source;
		}

		int neww = width;
		int newh = height;
		Canvas canvas = new Canvas();

		Bitmap bitmap;
		Paint paint;

		Rect srcR = new Rect(x, y, x + width, y + height);
		RectF dstR = new RectF(0, 0, width, height);

		if (m == null || m.isIdentity()) {
			bitmap = Bitmap.createBitmap(neww, newh, source.getConfig());
			if (bitmap == null) {
				throw new OutOfMemoryError("android was not able to create a bitmap with " + neww
						+ "*" + newh);
			}
			paint = null; // not needed
		} else {
			// A matrix that rotates by other than a quarter turn or skews does not keep rectangles
			// rectangular, leaving uncovered corners; those are cleared to transparent and edges
			// are antialiased.
			final boolean transformed = !m.rectStaysRect();
			final boolean hasAlpha = source.hasAlpha() || transformed;

			RectF deviceR = new RectF();
			// The new size is the bounding box of the source rectangle mapped through the matrix.
			// For a 100x50 source rotated 90 degrees, deviceR spans x -50..0 and y 0..100, so the
			// bitmap is 50x100 and the translate below shifts the drawing 50 to the right.
			m.mapRect(deviceR, dstR);

			neww = Math.round(deviceR.width());
			newh = Math.round(deviceR.height());

			bitmap = Bitmap.createBitmap(neww, newh, source.getConfig());
			if (bitmap == null) {
				throw new OutOfMemoryError("android was not able to create a bitmap with " + neww
						+ "*" + newh);

			}
			if (hasAlpha) {
				bitmap.eraseColor(0);
			}

			// Translation is set before concat, so it applies after the matrix and moves the
			// bounding box to the origin.
			canvas.translate(-deviceR.left, -deviceR.top);
			canvas.concat(m);

			paint = new Paint();
			paint.setFilterBitmap(filter);
			if (transformed) {
				paint.setAntiAlias(true);
			}
		}

		// Keeps the source density so the result draws at the same physical size.
		bitmap.setDensity(source.getDensity());
		canvas.setBitmap(bitmap);
		canvas.drawBitmap(source, srcR, dstR, paint);

		return bitmap;
	}


	// Platform fallback: decodes ARGB_8888, mutable on SDK 11 and newer, preferring quality on SDK
	// 10 and newer. Uses LibJPEGTurbo only to read the size, then samples down with inSampleSize
	// and finishes scale and rotation in a single createBitmap call.
	private WDYBitmapBuffer decodeFileAndroid(String srcFile, ScaleOptions scale,
			boolean autoRotate) throws IOException {
		
			BitmapFactory.Options dops = new BitmapFactory.Options();
			// A fixed 16 KB scratch array for the platform decoder.
			dops.inTempStorage = new byte[16*1024];
			

			Bitmap bmp;

			if (scale == null) {
				scale = ScaleOptions.none();
			}

			final int sdk = APIAbstractionLayer.SDK_CURRENT;
			if (sdk >= 10) {
				API10.BitmapOptions_setInPreferQualityOverSpeed(dops, true);
			}
			if (sdk >= 11) {
				API11.BitmapOptions_inMutable(dops, true);
			}
			dops.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			
			// Scale mode -1 without auto rotation needs neither the original size nor a second
			// pass, so the file is decoded once at full size.
			if (scale.getScaleMode() == -1 && !autoRotate) {
				// this is the fast path

				bmp = BitmapFactory.decodeFile(srcFile, dops);
				if (bmp == null) {
					throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode image " + srcFile, srcFile);
				}
				
				return WDYBitmapBuffer.createBitmapBuffer(bmp);
			}

			final Dimension srcFileOriginalSize = LibJPEGTurbo.decodeSize(srcFile, 0);
			
			
			
			// now we have to fine scale and or rotate first
			Dimension size = Dimension.calculateSize(srcFileOriginalSize, scale);

			// now, we can roughly scale
			int samplingFac = (int) Math.max(size.getScaleWidth(srcFileOriginalSize),
					size.getScaleHeight(srcFileOriginalSize));
			// The sampling factor is the larger of the two ratios Dimension reports, truncated to
			// int; a ratio below 1 truncates to 0 and is raised to 1, meaning no subsampling. The
			// platform decoder may round inSampleSize itself, so the fine pass below measures the
			// actual result.
			if (samplingFac <= 0) {
				samplingFac = 1;
			}
			dops.inSampleSize = samplingFac;
			if (DEBUG) {
				Log.d(getClass(), "trying to decode " + srcFile + " " + size
						+ " sampling factor is " + samplingFac);
			}

			Bitmap roughScaled = BitmapFactory.decodeFile(srcFile, dops);
			if (roughScaled == null) {
				throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode image " + srcFile, srcFile);
			}
			// A decoded bitmap with a null config is rejected, since createBitmap copies the
			// config to the new bitmap.
			if (roughScaled.getConfig() == null) {
				throw new IBitmapFactory.ExceptionBitmapDecode("cannot decode config of image " + srcFile, srcFile);
			}
			
			
			if (DEBUG) {
				Log.d(getClass(), "...roughscaled bitmap size is " + roughScaled.getWidth() + "x"
						+ roughScaled.getHeight());
			}
			// now fine scale it

			int rot = 0;
			if (autoRotate) {
				ImageOrientation orientation = ImageOrientation.decodeFromImage(srcFile);
				rot = orientation.getDegree();
			}
			// Negative orientation degrees are normalised, e.g. -90 becomes 270.
			if (rot < 0) {
				rot += 360;
			}

			// The sampled bitmap is kept only when no rotation is needed and sampling already hit
			// the exact size.
			if (rot == 0 && roughScaled.getWidth() == size.getWidth()
					&& roughScaled.getHeight() == size.getHeight()) {
				// this is ok
				bmp = roughScaled;
			} else {
				// finescale and/or rotate
				float fineScaleX = (float) size.getWidth() / (float) roughScaled.getWidth();
				// The fine factors map the sampled size to the wanted size, e.g. 1000 pixels to
				// 750 wide gives 0.75.
				float fineScaleY = (float) size.getHeight() / (float) roughScaled.getHeight();

				Matrix mat = new Matrix();
				mat.preRotate(rot);
				
				// preScale after preRotate makes the scale act first on the source pixels and the
				// rotation second.
				mat.preScale(fineScaleX, fineScaleY);

				if(DEBUG){
					Log.d(BitmapFactoryJpegTurbo.class, "creating finescaled "+size);
				}
				
				Bitmap fineScaled = createBitmap(roughScaled, 0, 0, roughScaled.getWidth(),
						roughScaled.getHeight(), mat, true);
				// createBitmap may return its argument unchanged, so only a distinct result frees
				// the sampled bitmap.
				if (fineScaled != roughScaled) {
					roughScaled.recycle();
				}
				
				
				bmp = fineScaled;
			}

			return WDYBitmapBuffer.createBitmapBuffer(bmp);
		
	}

	// Native path; throws ExceptionUnsuportedFileFormat for non-JPEG names before reading. With
	// autoRotate the compressed data is rotated first, so header sizes below are already rotated,
	// while srcFileOriginalSize keeps the stored orientation and goes through getRotatedSize
	// before scaling.
	private WDYBitmapBuffer decodeFileNative(String srcFile, ScaleOptions scale, boolean autoRotate,
			boolean optimizeForAndroidBitmap) throws IOException {

		String unsupportedFileFormat = isFileFormatSupported(srcFile);
		if (unsupportedFileFormat != null) {
			throw new IBitmapFactory.ExceptionUnsuportedFileFormat(unsupportedFileFormat);
		}

		if (scale == null) {
			scale = ScaleOptions.none();
		}

		int srcFileRotation = 0;
		if (autoRotate) {
			srcFileRotation = LibJPEGTurbo.getEXIFOrientation(srcFile);
		}
		if (srcFileRotation < 0) {
			srcFileRotation += 360;
		}
		final Dimension srcFileOriginalSize = LibJPEGTurbo.decodeSize(srcFile, 0);
		JNINative.DirectBuffer src;
		if (autoRotate) {
			src = loadAndRotate(srcFile, srcFileRotation, srcFileOriginalSize);
		} else {
			src = load(srcFile);
		}

		try {
			final long hnd = LibJPEGTurbo.initDecompress();
			
			
			// first decompress the header, to get the original size of the image in bytes
			try {
				// we will have two in memory copies of the image
				// one compressed and one uncompressed
				final int[] width = new int[1];
				final int[] height = new int[1];
				final int[] subsamp = new int[1];
				// get real outputsize and request memory
				final int[] outWidth = new int[1];
				final int[] outHeight = new int[1];
				LibJPEGTurbo.decompressHeader(hnd, src.getByteBuffer(), width, height, subsamp, 0, 0,
						outWidth, outHeight);
				// Reserves 4 bytes per pixel twice: a 4000x3000 image needs 4000*3000*8/1024 =
				// 93,750 KB. A request above the whole semaphore capacity could never be granted,
				// so it fails at once as OutOfMemoryError, which decode does not catch.
				int kbytesNeeded = (width[0] * height[0] * 4*2)/1024;
				if(kbytesNeeded > maxKBytesAllowed){
					//explicitely as an OOM
					throw new OutOfMemoryError("input image is larger than allowed: "+width[0] +"*"+height[0]+" "+kbytesNeeded+"kb needed and  "+maxKBytesAllowed+"kb available."+srcFile);
				}
				
				try {
					// Blocks until other decodes have released enough kilobytes; an interruption
					// is rethrown unchecked, which decode catches and retries with the platform
					// decoder.
					memoryLock.acquire(kbytesNeeded);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}

				try {
					int exactWantedX;
					int exactWantedY;

					// With scaling, the second header call asks for the wanted size and returns in
					// outWidth/outHeight a size the decoder reaches directly; fineScale then
					// corrects it to the exact size.
					if (scale.getScaleMode() != -1) {
						Dimension bs = getRotatedSize(srcFileOriginalSize, srcFileRotation);
						bs = Dimension.calculateSize(bs, scale);
						exactWantedX = bs.getWidth();
						exactWantedY = bs.getHeight();

						// only rough scales
						LibJPEGTurbo.decompressHeader(hnd, src.getByteBuffer(), width, height, subsamp,
								bs.getWidth(), bs.getHeight(), outWidth, outHeight);
					} else {
						// keep the original size
						exactWantedX = width[0];
						// Without scaling, outWidth and outHeight keep the values of the first
						// header call, so fineScale leaves the buffer untouched.
						exactWantedY = height[0];
					}

					// create decompression target
					WDYBitmapBuffer target;
					// A Bitmap-backed target when requested, else a direct buffer of
					// outWidth*outHeight*4 bytes.
					if (optimizeForAndroidBitmap) {
						Bitmap bmp = Bitmap.createBitmap(outWidth[0], outHeight[0],
								Bitmap.Config.ARGB_8888);
						target = WDYBitmapBuffer.createBitmapBuffer(bmp);
					} else {
						JNINative.DirectBuffer db = new JNINative.DirectBuffer(outWidth[0] * outHeight[0] * 4);
						target = WDYBitmapBuffer.createBitmapBuffer(outWidth[0], outHeight[0],
								0, db);
					}
					// Pixels stay locked only for the native write and are unlocked even when it
					// throws.
					target.lockPixels();
					try {
						
						
						// decompress with scaling
						
						LibJPEGTurbo.decompress(hnd, src.getByteBuffer(), target.getPixels(),
								outWidth[0], target.getRowBytes(), outHeight[0], LibJPEGTurbo
										.getLibJPEGPF(target), 256,
								mAllowedRAM, true, false, mSwappingEnabled, mSwappingFilePattern);
						
					} finally {
						target.unlockPixels();
					}
					src.destroy();
					// fineScale may destroy target and return a new buffer; the permits are
					// returned only after it finishes, so the scaling step also runs under the
					// reservation.
					return fineScale(target, exactWantedX, exactWantedY, optimizeForAndroidBitmap);
				} finally {
					memoryLock.release(kbytesNeeded);
				}
			} finally {
				LibJPEGTurbo.destroy(hnd);
			}
		} finally {
			src.destroy();
		}

	}

	// Delegates to the RGBA8888 blit routine whatever the colorspaces of src and dst.
	@Override
	public void blit(IBitmap src, de.brilaro.core.graphics.Rect srcRect, IBitmap dst, int dstXOffset, int dstYOffset) {
		GraphicOperations.RGBA8888_blit(src, srcRect, dst, dstXOffset, dstYOffset);
	}

	// Passes the EXIF orientation to LibJPEGTurbo.decodeSize when rotate is true and 0 otherwise.
	@Override
	public Dimension decodeBitmapSize(String fname, boolean rotate) throws IOException {
		int rotation = 0;
		if (rotate) {
			rotation = LibJPEGTurbo.getEXIFOrientation(fname);
		}
		return LibJPEGTurbo.decodeSize(fname, rotation);
	}

	@Override
	public void copy(IBitmap src, IBitmap dst) {
		WDYBitmapBuffer.copy(src, dst);
	}

	// A WDYBitmapBuffer copies itself; any other IBitmap gets a new buffer of the same size and
	// colorspace filled through WDYBitmapBuffer.copy.
	@Override
	public WDYBitmapBuffer copy(IBitmap src) {
		WDYBitmapBuffer copy;
		if (src instanceof WDYBitmapBuffer) {
			copy = ((WDYBitmapBuffer) src).copy();
		} else {
			copy = WDYBitmapBuffer.createBitmapBuffer(src.getWidth(), src.getHeight(),
					src.getColorSpace(), true);
			WDYBitmapBuffer.copy(src, copy);
		}
		return copy;
	}

	// The target must not be a directory and its parent directory must already exist. JPG is
	// compressed natively from the locked pixel data, which is unlocked even when compression
	// fails; every other format goes through encodeFileAndroid.
	@Override
	public void encode(IBitmap src, String fname, IBitmapFactory.Format format, int quality) throws IOException {
		File f = new File(fname);
		if (f.isDirectory()) {
			throw new IOException(fname + " is a directory");
		}
		if (!f.getParentFile().isDirectory()) {
			throw new FileNotFoundException(fname);
		}

		if (format != IBitmapFactory.Format.JPG) {
			encodeFileAndroid(src, fname, format, quality);
		} else {
			long handle = LibJPEGTurbo.initCompress();
			try {
				ByteBuffer bb = src.lockData();
				try {
					LibJPEGTurbo.compressToFile(handle, bb, src.getWidth(), src.getRowBytes(),
							src.getHeight(), LibJPEGTurbo.getLibJPEGPF(src), fname,
							1, quality,
							256, 0, mSwappingEnabled,
							mSwappingFilePattern);
				} finally {
					src.unlockData(bb);
				}

			} finally {
				LibJPEGTurbo.destroy(handle);
			}
		}
	}

	// Wraps src through convert, so src must be a WDYBitmapBuffer. Writes JPG or PNG, closing each
	// stream in a finally block; PNG is lossless, so quality does not change its pixels.
	private void encodeFileAndroid(IBitmap src, String fname, IBitmapFactory.Format format, int quality)
			throws IOException {
		Bitmap bmp = convert(src);
		switch (format) {
			case JPG: {
				FileOutputStream fos = new FileOutputStream(fname);
				try {
					bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos);
				} finally {
					fos.close();
				}
			}
				break;
			case PNG: {
				FileOutputStream fos = new FileOutputStream(fname);
				try {
					bmp.compress(Bitmap.CompressFormat.PNG, quality, fos);
				} finally {
					fos.close();
				}
			}
				break;
		}
		// convert can return a Bitmap that shares the IBitmap's pixel buffer, so that Bitmap is
		// not recycled here.
	}

	// Hint 0 gives a native direct buffer, 1 a platform ARGB_8888 Bitmap, 2 and 3 heap ByteBuffers
	// in DefaultBitmapImpl tagged with the hint; other hints throw. Sizes are width*height*bits
	// per pixel/8, so 100x100 at 32 bits per pixel takes 40,000 bytes.
	@Override
	public IBitmap create(int width, int height, int colorspace, int dataSourceHint) {
			IBitmap bitmap;
			switch (dataSourceHint) {
				case 0:
					int size = width * height * DefaultBitmapImpl.getBitsPerPixel(colorspace) / 8;
					JNINative.DirectBuffer buffer = new JNINative.DirectBuffer(size);
					bitmap = WDYBitmapBuffer.createBitmapBuffer(width, height, colorspace, buffer);
					break;
				case 1:
					// Only colorspaces 0 and 1 can be backed by an ARGB_8888 platform bitmap.
					if ((colorspace == 1) || (colorspace == 0)) {
						Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
						if (bmp == null) {
							throw new OutOfMemoryError("was not able to allocate a bitmap " + width
									+ "x" + height + "@" + Bitmap.Config.ARGB_8888);
						}
						bitmap = WDYBitmapBuffer.createBitmapBuffer(bmp);
					} else {
						throw new RuntimeException(
								"platform image only supported for rgba8888 datatypes");
					}
					break;
				case 2:
					bitmap = new DefaultBitmapImpl(2, width, height,
							colorspace,
							ByteBuffer.allocate(width * height * DefaultBitmapImpl.getBitsPerPixel(colorspace) / 8));
					break;
				case 3:
					bitmap = new DefaultBitmapImpl(3, width, height,
							colorspace,
							ByteBuffer.allocate(width * height * DefaultBitmapImpl.getBitsPerPixel(colorspace) / 8));
					break;
				default:
					throw new RuntimeException("unkown hint " + dataSourceHint);
			}
			return bitmap;
	}

	// A null bitmap yields null. Only the exact WDYBitmapBuffer class is wrapped without copying;
	// subclasses and other IBitmap types have their pixels copied into a new ARGB_8888 Bitmap.
	@Override
	public <PlatformImage> PlatformImage createPlatformBitmap(IBitmap bmp, Class<PlatformImage> type) {
		Bitmap copy;
		if (bmp == null) {
			copy = null;
		} else {
			if (bmp.getColorSpace() == 1
					|| bmp.getColorSpace() == 0) {
				if (type != Bitmap.class) {
					throw new RuntimeException("only Bitmap supported");
				}
				if (bmp.getClass() == WDYBitmapBuffer.class) {
					copy = WDYBitmapBuffer.createAndroidBitmap((WDYBitmapBuffer) bmp);
				} else {
					Log.w(getClass(),
							"you probably expected a cheap operation, however this createPlatformBitmap was expensive");
					ByteBuffer buffer = bmp.lockData();
					try {
						// copyPixelsFromBuffer reads from the buffer's position, so clear resets
						// it to the start first.
						buffer.clear();
						copy = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
								Bitmap.Config.ARGB_8888);
						copy.copyPixelsFromBuffer(buffer);
					} finally {
						bmp.unlockData(buffer);
					}
				}

			} else {
				throw new RuntimeException("the colorspace is unsupported to wrap: "
						+ bmp.getColorSpace());
			}
		}
		return (PlatformImage) copy;
	}

	// The array length must equal the bitmap's buffer size exactly; bytes are copied in storage
	// order from offset 0.
	@Override
	public void copy(byte[] src, IBitmap dst) {
		if (src.length != dst.getBufferSize()) {
			throw new IllegalArgumentException(
					"src buffer size does not match bitmap buffer size: " + src.length + " vs "
							+ dst.getBufferSize());
		}

		ByteBuffer buffer = dst.lockData();
		try {

			JNINative.copyArrayToByteBuffer(src, 0, buffer, 0, src.length);

		} finally {
			dst.unlockData(buffer);
		}
	}

	// Colorspace 40 into 0 or 1 uses the native YUV420P2_To_RGBA8888 routine; every other pair is
	// left to the superclass.
	@Override
	public void convert(IBitmap src, IBitmap dst) {
		if (src.getColorSpace() == 40
			&& (dst.getColorSpace() == 1 || dst.getColorSpace() == 0)
				) {
			GraphicOperations.YUV420P2_To_RGBA8888(src, dst);
		} else {
			super.convert(src, dst);
		}
	}

	
}
