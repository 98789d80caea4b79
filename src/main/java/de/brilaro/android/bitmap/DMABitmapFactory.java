package de.brilaro.android.bitmap;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import de.brilaro.core.log.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * DirectMemoryAccessBitmap: The idea is to provide a bitmap implementation which can
 * provide direct memory access to an SkiaBitmap avoiding slow external bitmap processing.
 * In fact the external processing can be greatly avoided using NDK processing, however that requires a JNI
 * hop for doing on/off it.
 * Ideally we even make use of {@link java.nio.ByteBuffer#asIntBuffer()} to avoid copying data everywhere.
 */
public class DMABitmapFactory {
    /**
     * Our default format
     */
    public static final int ARGB_8888 = 4;

    /**
     * Our quality degraded default format
     */
    public static final int RGB_565 = 2;
    private DMABitmapProvider mProvider;
    private static DMABitmapFactory sInstance;

    /**
     * Provides FORTAN-like singleton access
     *
     * @return static instance
     */
    @Deprecated
    public static DMABitmapFactory getInstance() {
        // Lazily created without synchronization, so two threads calling this at the same time can
        // each build an instance; callers on several threads may see different providers.
        if (sInstance == null) {
            sInstance = new DMABitmapFactory();
        }
        return sInstance;
    }

    public static DMABitmapProvider getDMABitmapProvider() {
        return getInstance().mProvider;
    }

    /**
     * Picks the provider once: the Skia provider when SkiaBitmap loads and reports its library as
     * available, otherwise the copying fallback. Any exception from the Skia probe, including the
     * RuntimeException for an unavailable library, leads to the fallback.
     */
    public DMABitmapFactory() {
        try {
            mProvider = new SKIAProvider();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(getClass(), "skia is unsupported");
            mProvider = new NONSKIAProvider();

        }
    }

    /**
     * Creates a new bitmap without copying data
     */
    public DMABitmap createDMABitmap(Bitmap pBmap) {
        return mProvider.create(pBmap);
    }

    /**
     * Only ARGB_8888 and RGB_565 are supported; any other config, such as ALPHA_8, throws. A null
     * config fails before the switch with a NullPointerException.
     */
    public static int getBytesPerPixel(Config pCfg) {
        switch (pCfg) {
            case ARGB_8888:
                return 4;
            case RGB_565:
                return 2;
            default:
                throw new RuntimeException("unsupported format");
        }
    }

    /**
     * Converts the {@link #ARGB_8888} kind of id to a real format
     */
    public static Config getConfig(int pType) {
        switch (pType) {
            case ARGB_8888:
                return Config.ARGB_8888;
            case RGB_565:
                return Config.RGB_565;
            default:
                throw new RuntimeException("unsupported type: " + pType);
        }
    }

    /**
     * Converts from a real format to the int representation
     */
    public static int getType(Config pCfg) {
        switch (pCfg) {
            case ARGB_8888:
                return 4;
            case RGB_565:
                return 2;
            default:
                throw new RuntimeException("unsupported format");
        }
    }


    /**
     * Returns the size of the pixel data in bytes, 0 for null
     */
    public static int getSize(Bitmap pBmap) {
        // For example a 100x50 ARGB_8888 bitmap gives 4*100*50 = 20000 bytes. The int product can
        // overflow for very large bitmaps.
        return pBmap == null ? 0 : getBytesPerPixel(pBmap.getConfig()) * pBmap.getWidth() * pBmap.getHeight();
    }

	/**
	 * Fallback implementation without Skia access: locking copies the pixels into a
	 * direct buffer and unlocking writes them back, unless rows were written directly.
	 */
	private static class ImplNonSKIA implements DMABitmap
	{
		private int mSize;
		private Bitmap mBitmap;
		private Canvas mCanvas;
		private Paint mPaint;
		
		private ImplNonSKIA(Bitmap pBitmap)
		{
			setBitmap(pBitmap);
		}
		
		@Override
		public void setBitmap(Bitmap pBitmap)
		{
			// The size is taken once here, so the lock buffer is only correct while the bitmap
			// keeps this config and these dimensions.
			mSize=(getBytesPerPixel(pBitmap.getConfig()))*pBitmap.getWidth()*pBitmap.getHeight();
			mBitmap=pBitmap;
		}
		
		
		@Override
		public Bitmap getBitmap()
		{
			return mBitmap;
		}
		
		@Override
		public void notifyPixelsChanged()
		{
			// On API 11 and later, drawing a fully transparent point through a Canvas changes no
			// pixel but makes the framework treat the bitmap as modified. Below API 11 nothing is
			// done.
			if(Build.VERSION.SDK_INT>=11)
			{
				if(mCanvas==null)
				{
					mCanvas= new Canvas(mBitmap);
					mPaint=new Paint();
					mPaint.setAlpha(0);
				}
			
				// Alpha 0 keeps the pixel at (0,0) unchanged.
				mCanvas.drawPoint(0f,0f,mPaint);
			}
		}
		
		private ByteBuffer mLockedDummyBuffer;
		private int mLockCount;
		private boolean mBufferBroken;
		@Override
		public ByteBuffer getPixels()
		{
			// Null unless the pixels are currently locked.
			return mLockedDummyBuffer;
		}
		@Override
		public void lockPixels()
		{
			// Locks nest: only the first lock copies the pixels, and later locks share the same
			// buffer.
			if(mLockCount==0)
			{
				mLockedDummyBuffer=ByteBuffer.allocateDirect(mSize);
				mBitmap.copyPixelsToBuffer(mLockedDummyBuffer);
				// copyPixelsToBuffer leaves the position at the end, so it is reset to 0 for
				// readers.
				mLockedDummyBuffer.clear();
			}
			mLockCount++;
		}
		@Override
		public void unlockPixels()
		{
			// Unlocking more often than locking drives the count below zero, and the buffer is
			// never written back.
			mLockCount--;
			if(mLockCount==0)
			{
				mLockedDummyBuffer.clear();
				// When putRow has written to the bitmap during this lock, the stale buffer would
				// overwrite those rows, so the copy back is skipped and buffer edits from that
				// lock are lost.
				if(!mBufferBroken) mBitmap.copyPixelsFromBuffer(mLockedDummyBuffer);
				mLockedDummyBuffer=null;
				mBufferBroken=false;
			}
		}
	
		@Override
		public void getRow(int[] pMask, int pRow)
		{
			// Reads pMask.length pixels starting at column 0, so the array must not be wider than
			// the bitmap.
			mBitmap.getPixels(pMask, 0, mBitmap.getWidth(), 0, pRow, pMask.length, 1);
		}
	
		@Override
		public void putRow(int[] pMask, int pRow)
		{
			// Marks the locked buffer as out of date so unlockPixels does not overwrite this row.
			if(mLockCount>0) mBufferBroken=true;
			
			mBitmap.setPixels(pMask, 0, mBitmap.getWidth(), 0, pRow, pMask.length, 1);
		}

		@Override
		public boolean containsTransparentPixel() 
		{
			// Always false, whatever the pixels hold.
			return false; // Damn, we don't have the SKIA support...
		}
		
	}


	public interface DMABitmapProvider
	{
		DMABitmap create(Bitmap pBitmap);
		Bitmap allocateNative(int pWidth, int pHeight, Config pConf);
	}
	
	private static class SKIAProvider implements DMABitmapProvider
	{
		private Class<DMABitmap> mClass;
		private Method mAllocNative;
		
		private SKIAProvider() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException, NoSuchMethodException
		{
			// Loaded by name through reflection so that this class still loads when SkiaBitmap or
			// its native library is missing.
			mClass = (Class<DMABitmap>) Class.forName("de.brilaro.android.bitmap.SkiaBitmap");
			Field f = mClass.getDeclaredField("LIB_AVAIL");
			f.setAccessible(true);
			// LIB_AVAIL is a static field, hence the null receiver.
			if (!f.getBoolean(null))
			{
				throw new RuntimeException("SkiaBitmap is unsupported by this platform");
			}

			mAllocNative = mClass.getDeclaredMethod("allocate",
					int.class, int.class, Config.class);
			Log.w(getClass(), "SKIA direct access is available");
		}


		@Override
		public DMABitmap create(Bitmap pBitmap)
		{

			try
			{
				// Requires SkiaBitmap to have an accessible no-argument constructor; reflective
				// failures are wrapped unchecked.
				DMABitmap inst = mClass.newInstance();
				inst.setBitmap(pBitmap);
				return inst;
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		@Override
		public Bitmap allocateNative(int pWidth, int pHeight, Config pConf)
		{
			try
			{
				// allocate is static, so it is invoked without an instance.
				return (Bitmap) mAllocNative.invoke(null,
						pWidth,pHeight,pConf);
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}

		}

	}

	private static class NONSKIAProvider implements DMABitmapProvider
	{

		@Override
		public DMABitmap create(Bitmap pBitmap)
		{
			return new ImplNonSKIA(pBitmap);
		}

		@Override
		public Bitmap allocateNative(int pWidth, int pHeight, Config pConf)
		{
			// A plain Java heap bitmap; nothing native is allocated here.
			return Bitmap.createBitmap(pWidth,pHeight,pConf);
		}
	}
}
