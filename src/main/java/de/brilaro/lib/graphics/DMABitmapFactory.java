/*
 * Hands out DMABitmap wrappers through a lazily created shared instance. The constructor picks a
 * provider once: a reflectively loaded class that is used only when its static LIB_AVAIL flag is
 * true, otherwise a fallback that copies pixels between the Bitmap and a direct buffer. Static
 * helpers convert between Bitmap.Config, a type code and byte sizes.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.utils.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class DMABitmapFactory {
	private DMABitmapProvider mProvider;
	private static DMABitmapFactory sInstance;

	public static interface DMABitmapProvider {
		/**
		 * Create a new DMABitmap from the given Bitmap handle.
		 */
		public DMABitmap create(Bitmap bmp);
	}

	public static DMABitmapFactory getInstance() {
		if (sInstance == null) {
			sInstance = new DMABitmapFactory();
		}
		return sInstance;
	}

	public DMABitmapFactory() {
		try {
			// Any exception from loading the class, reading the flag, or the flag being false
			// selects the fallback.
			mProvider = new SKIAProvider();
		} catch (Exception e) {
			Log.w(getClass(), "skia is unsupported");
			mProvider = new NONSKIAProvider();
		}
	}

	public DMABitmap createDMABitmap(Bitmap bmp) {
		return mProvider.create(bmp);
	}

	private static class SKIAProvider implements DMABitmapProvider {
		private Class<DMABitmap> mClass;

		@SuppressWarnings("unchecked")
		private SKIAProvider() throws ClassNotFoundException,
				NoSuchFieldException, IllegalArgumentException,
				IllegalAccessException {
			mClass = (Class<DMABitmap>) Class
					.forName("de.brilaro.android.graphics.SkiaBitmap");
			Field f = mClass.getDeclaredField("LIB_AVAIL");
			f.setAccessible(true);
			boolean lib = f.getBoolean(null);
			if (!lib) {
				throw new RuntimeException(
						"SkiaBitmap is unsupported by this platform");
			}
			Log.w(getClass(), "SKIA direct access is available");
		}

		@Override
		public DMABitmap create(Bitmap bmp) {
			try {
				// The loaded class needs an accessible no-argument constructor; failures surface
				// as RuntimeException.
				DMABitmap dma = mClass.newInstance();
				dma.setBitmap(bmp);
				return dma;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static class NONSKIAProvider implements DMABitmapProvider {

		@Override
		public DMABitmap create(Bitmap bmp) {
			return new ImplNonSKIA(bmp);
		}
	}

	private static class ImplNonSKIA implements DMABitmap {
		/**
		 * Holds a copy of the pixels only while locked; getPixels returns null otherwise.
		 */
		private ByteBuffer mLockedDummyBuffer;
		/**
		 * True if pixels were written directly via putRow while locked, so the
		 * buffer is stale and must not be copied back on unlock.
		 */
		private boolean mBufferBroken;
		private int mSize;
		private Bitmap mBitmap;
		private int mLockCount;
		private Canvas mCanvas;
		private Paint mPaint;

		private ImplNonSKIA(Bitmap bmp) {
			setBitmap(bmp);
		}

		@Override
		public void setBitmap(Bitmap bmp) {
			// Byte size of the pixel data, used to size the lock buffer; getBytesPerPixel throws
			// for configs other than ARGB_8888 and RGB_565.
			mSize = bmp.getWidth()
					* bmp.getHeight()
					* DMABitmapFactory.getBytesPerPixel(bmp.getConfig());
			mBitmap = bmp;
		}

		@Override
		public Bitmap getBitmap() {
			return mBitmap;
		}

		@Override
		public void notifyPixelsChanged() {
			// On SDK 11 and later, draws one point with alpha 0 so the bitmap goes through a draw
			// call; Canvas and Paint are made once and reused. Earlier SDKs do nothing.
			if (APIAbstractionLayer.SDK_CURRENT >= 11) {
				if (mCanvas == null) {
					mCanvas = new Canvas(mBitmap);
					mPaint = new Paint();
					mPaint.setAlpha(0);
				}
				mCanvas.drawPoint(0, 0, mPaint);
			}
		}

		@Override
		public ByteBuffer getPixels() {
			return mLockedDummyBuffer;
		}

		@Override
		public void lockPixels() {
			// Locks nest: only the first lock copies the pixels out, and only the matching last
			// unlock copies them back.
			if (mLockCount == 0) {
				mLockedDummyBuffer = ByteBuffer.allocateDirect(mSize);
				mBufferBroken = false;
				mBitmap.copyPixelsToBuffer(mLockedDummyBuffer);
				// Copying advances the buffer position; clear rewinds it to 0 so callers read from
				// the first pixel.
				mLockedDummyBuffer.clear();
			}
			mLockCount++;
		}

		@Override
		public void unlockPixels() {
			mLockCount--;
			if (mLockCount == 0) {
				// Rewinds so the whole buffer is copied back, not just what follows the caller's
				// position.
				mLockedDummyBuffer.clear();
				if(!mBufferBroken){
				mBitmap.copyPixelsFromBuffer(mLockedDummyBuffer);
				}
				mLockedDummyBuffer = null;
				mBufferBroken=false;
			}
		}
		@Override
		public void getRow(int[] scanLine, int y) {
			// Reads scanLine.length pixels starting at column 0 of row y.
			mBitmap.getPixels(scanLine, 0, mBitmap.getWidth(), 0, y,
					scanLine.length, 1);
		}

		@Override
		public void putRow(int[] scanLine, int y) {
			mBufferBroken=true;
			mBitmap.setPixels(scanLine, 0, mBitmap.getWidth(), 0, y,
					scanLine.length, 1);
		}
	}

	public static int getBytesPerPixel(Bitmap.Config cfg) {
		int bpp = 1;// bytes
		switch (cfg) {
		case ARGB_8888:
			bpp *= 4;
			break;
		case RGB_565:
			bpp *= 2;
			break;

		default:
			throw new RuntimeException("unsupported format");
		}
		return bpp;
	}

	/**
	 * Type codes equal bytes per pixel: 2 for RGB_565 and 4 for ARGB_8888; getType is the inverse.
	 */
	public static Bitmap.Config getConfig(int type) {
		Bitmap.Config cfg;
		switch (type) {
		case 2:
			cfg = Bitmap.Config.RGB_565;
			break;
		case 4:
			cfg = Bitmap.Config.ARGB_8888;
			break;
		default:
			throw new RuntimeException("unsupported type: " + type);
		}

		return cfg;
	}

	public static int getType(Bitmap.Config cfg) {
		int type;
		switch (cfg) {
		case ARGB_8888:
			type = 4;
			break;
		case RGB_565:
			type = 2;
			break;

		default:
			throw new RuntimeException("unsupported format");
		}
		return type;
	}

	public static int getSize(Bitmap bmp) {
		// A null bitmap counts as 0 bytes, so sizes can be summed without null checks.
		if(bmp==null){
			return 0;
		}else{
		return getBytesPerPixel(bmp.getConfig()) * bmp.getWidth()
				* bmp.getHeight();
		}
	}
}
