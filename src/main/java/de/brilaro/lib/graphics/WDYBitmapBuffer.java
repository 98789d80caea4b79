package de.brilaro.lib.graphics;

import android.graphics.Bitmap;

import de.brilaro.lib.utils.Log;
import de.brilaro.lib.utils.Native;

import java.nio.ByteBuffer;

/**
 * A bitmap buffer contains pixel data and some metadata. The pixels are
 * backed either by an Android Bitmap or by a direct or natively allocated
 * ByteBuffer, and color spaces with 3 or 4 bytes per pixel are supported.
 */
public class WDYBitmapBuffer
{
	// @formatter:off

	// source types
	/** premultiplied alpha RGBA 8888 */
	public final static int CS_PRE_RGBA_8888 = 0;
	/** unpremultiplied RGBA 8888 */
	public final static int CS_RGBA_8888 = 1;
	/** unpremultiplied ARGB 8888 */
	public final static int CS_ARGB_8888 = 2;
	/** YUV 8-bit per channel - 24 bit per pixel*/
	public final static int CS_YUV_888 = 20;
	
	
	///////////////////////////////////////////////
	// internal types
	protected final static int CS_START_OF_8888 = 0;
	/**
	 * Color space ids 0 to 19 take 4 bytes per pixel and 20 to 39 take 3; a new id must fall in
	 * the right band or getBytesPerPixel reports the wrong size or throws.
	 */
	protected final static int CS_END_OF_8888 = 19;

	protected final static int CS_START_OF_888 = 20;
	protected final static int CS_END_OF_888 = 39;
	
		
	/**
	 * The data source decides which field holds the pixels, how getPixels, copy and
	 * getAndroidBitmap reach them and which free call destroy uses.
	 */
	private final static int DATASOURCE_BITMAP = 1; 
	private final static int DATASOURCE_BYTEBUFFER = 2;
	private final static int DATASOURCE_MALLOC_BYTEBUFFER = 3;
	// @formatter:on

	/** bytes per pixel */
	private final int mBytesPerPixel;

	private final int mWidth;

	private final int mHeight;

	private final int mConfig;

	/**
	 * Always width * height * bytes per pixel; for example 100 x 50 in a 4 byte space gives 20000.
	 */
	private int mSize;

	private DMABitmap mDataBitmap;
	private ByteBuffer mDataNativeBuffer;

	private final int mDataSource;
	private boolean mDestroyed = false;

	/**
	 * Bytes per pixel are derived here, so a color space outside both bands throws before any
	 * pixel memory is attached.
	 */
	private WDYBitmapBuffer(int width, int height, int config, int datasourceType)
	{
		mWidth = width;
		mHeight = height;
		mConfig = config;
		mBytesPerPixel = getBytesPerPixel(config);
		mDataSource = datasourceType;
	}

	public final static WDYBitmapBuffer createBitmapBuffer(Bitmap bitmap)
	{
		// Only ARGB_8888 bitmaps are accepted, and they are always tagged as premultiplied RGBA.
		if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
			throw new RuntimeException("currently only 8888 is supported");

		final WDYBitmapBuffer r = new WDYBitmapBuffer(bitmap.getWidth(), bitmap.getHeight(), CS_PRE_RGBA_8888, DATASOURCE_BITMAP);
		r.mDataBitmap = DMABitmapFactory.getInstance().createDMABitmap(bitmap);
		r.mSize = bitmap.getWidth() * bitmap.getHeight() * getBytesPerPixel(r.mConfig);

		return r;
	}

	public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorspace, boolean useNative)
	{
		// The int product can overflow for very large images, and the allocation then gets a wrong
		// or negative size.
		final int size = width * height * getBytesPerPixel(colorspace);

		// With useNative the memory comes from the native malloc and destroy later frees it
		// through the same runtime.
		return createBitmapBuffer(width, height, colorspace, useNative ? Native.getRuntime().malloc(size) : ByteBuffer.allocateDirect(size), useNative);
	}

	public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorspace, ByteBuffer buffer)
	{
		return createBitmapBuffer(width, height, colorspace, buffer, false);
	}

	public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorspace, ByteBuffer buffer, boolean isNative)
	{

		final int dataSource = isNative ? DATASOURCE_MALLOC_BYTEBUFFER : DATASOURCE_BYTEBUFFER;

		final int size = width * height * getBytesPerPixel(colorspace);
		// The capacity must match exactly; a larger buffer is rejected as well as a smaller one.
		if (size != buffer.capacity())
			throw new RuntimeException("buffer has not enough space. Available:  " + buffer.capacity() + " needed " + size);

		final WDYBitmapBuffer r = new WDYBitmapBuffer(width, height, colorspace, dataSource);
		r.mDataNativeBuffer = buffer;
		r.mSize = r.mDataNativeBuffer.capacity();

		return r;
	}

	public final static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorSpace)
	{
		// Only premultiplied RGBA is accepted; any other color space throws even if its byte size
		// would fit.
		if (colorSpace != CS_PRE_RGBA_8888)
			throw new RuntimeException("currently only 8888 is supported");

		final WDYBitmapBuffer r = new WDYBitmapBuffer(width, height, CS_PRE_RGBA_8888, DATASOURCE_BYTEBUFFER);
		r.mDataNativeBuffer = ByteBuffer.allocateDirect(width * height * getBytesPerPixel(colorSpace));
		r.mSize = r.mDataNativeBuffer.capacity();

		return r;
	}

	// /////////////////////////////
	// Static helper methods

	public final static Bitmap createAndroidBitmap(WDYBitmapBuffer buffer)
	{
		return buffer.getAndroidBitmap();
	}

	/**
	 * Flag if the underlying android bitmap object in {@link WDYBitmapBuffer}
	 * may be shared as is instead of making a data copy to the Android
	 * objects. If the returned flag is
	 * <ul>
	 * <li>true: The bitmap object is shared, so the buffer must stay alive as
	 * long as the shared bitmap is in use.</li>
	 * <li>false: The data gets copied into a new bitmap, which is independent
	 * of the buffer.</li>
	 * </ul>
	 * 
	 * @param buffer
	 * @return
	 */
	public final static boolean canShareAndroidBitmap(WDYBitmapBuffer buffer)
	{
		return buffer.mDataSource == DATASOURCE_BITMAP;
	}

	/**
	 * Retrieves an android bitmap for the buffer. If requested, the buffer is
	 * destroyed afterwards when the returned bitmap is a copy of its data.
	 * 
	 * @param buffer
	 *           The buffer to process
	 * @param destroyWDYBitmapBuffer
	 *           If true and the bitmap cannot be shared, the buffer is
	 *           destroyed after copying its data into the returned bitmap.
	 * @return
	 */
	public final static Bitmap createAndroidBitmap(WDYBitmapBuffer buffer, boolean destroyWDYBitmapBuffer)
	{
		final Bitmap bmp = buffer.getAndroidBitmap();
		if (destroyWDYBitmapBuffer)
		{
			// A shared bitmap is the buffer's own storage, so destroying the buffer would recycle
			// the bitmap just returned.
			if (!canShareAndroidBitmap(buffer))
			{
				buffer.destroy();
			}
		}
		return bmp;
	}

	private void checkInternalState()
	{
		if (mDestroyed)
			throw new RuntimeException("Buffer is already destroyed");
	}

	/**
	 * Notifies the underlying bitmap that its pixels have changed. Does nothing
	 * when the buffer is not backed by a Bitmap.
	 */
	public void notifyPixelsChanged()
	{
		checkInternalState();
		if (mDataSource == DATASOURCE_BITMAP)
			mDataBitmap.notifyPixelsChanged();
	}

	public WDYBitmapBuffer copy()
	{
		checkInternalState();
		// The copy keeps the same data source kind, so it must be destroyed the same way as the
		// original.
		final WDYBitmapBuffer c = new WDYBitmapBuffer(mWidth, mHeight, mConfig, mDataSource);
		c.mSize = mSize;
		// copy any data
		switch (mDataSource)
		{
			case DATASOURCE_BITMAP:
				// A mutable copy is made so the new buffer can be written and erased
				// independently.
				c.mDataBitmap = DMABitmapFactory.getInstance().createDMABitmap(mDataBitmap.getBitmap().copy(getAndroidConfig(mConfig), true));
				break;
			case DATASOURCE_BYTEBUFFER:
				c.mDataNativeBuffer = ByteBuffer.allocateDirect(c.mSize);
				// The copy must be fully built before this call, since copyPixelsFromBuffer checks
				// width, height and config and needs the new storage.
				c.copyPixelsFromBuffer(this);
				break;
			case DATASOURCE_MALLOC_BYTEBUFFER:
				c.mDataNativeBuffer = Native.getRuntime().malloc(c.mSize);
				c.copyPixelsFromBuffer(this);
				break;
			default:
				throw new RuntimeException("unkown datasource");
		}

		return c;
	}

	/**
	 * Copies the pixels of another buffer with the same width, height and
	 * config into this buffer.
	 * 
	 * @param otherBuffer
	 */
	public void copyPixelsFromBuffer(WDYBitmapBuffer otherBuffer)
	{
		checkInternalState();
		// Only matching dimensions and config are checked; put still throws if the source has more
		// remaining bytes than this buffer.
		if ((this.getConfig() != otherBuffer.getConfig()) || (this.mHeight != otherBuffer.mHeight) || (this.mWidth != otherBuffer.mWidth))
			throw new IllegalArgumentException("buffer specs are not compatible with current buffer. Please check " + "width, height and config");

		// This buffer is locked before the other one and both unlock in reverse order, also when
		// put throws.
		this.lockPixels();
		try
		{
			final ByteBuffer myBuffer = this.getPixels();
			otherBuffer.lockPixels();
			try
			{
				final ByteBuffer otherBuffer1 = otherBuffer.getPixels();
				// put advances the positions of both buffers, so both are rewound afterwards.
				myBuffer.put(otherBuffer1);
				myBuffer.rewind();
				otherBuffer1.rewind();
			}
			finally
			{
				otherBuffer.unlockPixels();
			}

		}
		finally
		{
			this.unlockPixels();
		}
	}

	/** total memory occupied by image in bytes */
	public int getOccupiedBytes()
	{
		checkInternalState();
		return mSize;
	}

	private Bitmap getAndroidBitmap()
	{
		checkInternalState();

		final Bitmap bmp;
		switch (mDataSource)
		{
			case DATASOURCE_BITMAP:
				bmp = mDataBitmap.getBitmap();
				break;
			case DATASOURCE_BYTEBUFFER:
			case DATASOURCE_MALLOC_BYTEBUFFER:
				// A buffer backed bitmap is always a new copy, so later writes to the buffer do
				// not reach it.
				bmp = Bitmap.createBitmap(mWidth, mHeight, getAndroidConfig(mConfig));
				// The copy starts at the buffer's current position, so the buffer is rewound
				// afterwards for the next copy.
				bmp.copyPixelsFromBuffer(mDataNativeBuffer);
				mDataNativeBuffer.rewind();
				break;
			default:
				throw new RuntimeException("unkown datasource");
		}
		return bmp;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public int getHeight()
	{
		return mHeight;
	}

	/** deprecated - use {@link #getColorSpace()} instead */
	@Deprecated
	public int getConfig()
	{
		return mConfig;
	}

	/** preferred method for retrieving the type of config */
	public int getColorSpace()
	{
		return mConfig;
	}

	/**
	 * If the datasource is a Bitmap instance, the bitmap is filled with the
	 * color. Otherwise nothing happens.
	 * 
	 * @param color
	 */
	public void eraseColor(int color)
	{
		checkInternalState();
		if (mDataSource == DATASOURCE_BITMAP)
			mDataBitmap.getBitmap().eraseColor(color);
	}

	/**
	 * Will not copy the data but returns the working instance. Danger! The
	 * returned ByteBuffer may get invalid after {@link #unlockPixels()}
	 * 
	 * @return
	 */
	public ByteBuffer getPixels()
	{
		checkInternalState();

		final ByteBuffer pixels;
		switch (mDataSource)
		{
			case DATASOURCE_BITMAP:
				pixels = mDataBitmap.getPixels();
				break;
			case DATASOURCE_BYTEBUFFER:
				pixels = mDataNativeBuffer;
				break;
			case DATASOURCE_MALLOC_BYTEBUFFER:
				pixels = mDataNativeBuffer;
				break;
			default:
				throw new RuntimeException("unkown datasource");
		}
		return pixels;

	}

	/**
	 * Locks the pixels so that getPixels() can be used. Call
	 * {@link #unlockPixels()} to indicate that you are done with the pixels.
	 */
	public void lockPixels()
	{
		checkInternalState();
		if (mDataSource == DATASOURCE_BITMAP)
			mDataBitmap.lockPixels();
	}

	/**
	 * Ensure that the locked pixels are unlocked. Each call to this method must
	 * be matched with a call to lockPixels().
	 */
	public void unlockPixels()
	{
		checkInternalState();
		if (mDataSource == DATASOURCE_BITMAP)
			mDataBitmap.unlockPixels();
	}

	public int getBytesPerPixel()
	{
		return mBytesPerPixel;
	}

	public static int getBytesPerPixel(int cs)
	{
		// For example CS_YUV_888 (20) gives 3 and CS_ARGB_8888 (2) gives 4; ids above 39 or below
		// 0 throw.
		if ((cs >= CS_START_OF_8888) && (cs <= CS_END_OF_8888))
			return 4;
		if ((cs >= CS_START_OF_888) && (cs <= CS_END_OF_888))
			return 3;
		throw new RuntimeException("unsupported type: " + cs);
	}

	public static Bitmap.Config getAndroidConfig(int cs)
	{
		// CS_ARGB_8888 and the YUV space have no Android config, so copy and getAndroidBitmap
		// throw for them.
		if (cs == CS_PRE_RGBA_8888 || (cs == CS_RGBA_8888))
		{
			// fix this for non premultiplied color space
			return Bitmap.Config.ARGB_8888;
		}
		throw new RuntimeException("unsupported type: " + cs);
	}

	/**
	 * Reads a scanline into the int array. Only supported when backed by a
	 * Bitmap.
	 * 
	 * @param scanLine
	 * @param line
	 */
	public void getRow(int[] scanLine, int line)
	{
		checkInternalState();
		// Only bitmap backed buffers hold mDataBitmap; every other source throws here.
		if (mDataBitmap == null)
			throw new RuntimeException("extend me: currently only supported when using android bitmap");
		mDataBitmap.getRow(scanLine, line);

	}

	/**
	 * Writes the int array into a scanline. Only supported when backed by a
	 * Bitmap.
	 * 
	 * @param scanLine
	 * @param line
	 */
	public void putRow(int[] scanLine, int line)
	{
		checkInternalState();
		if (mDataBitmap == null)
			throw new RuntimeException("extend me: currently only supported when using android bitmap");
		mDataBitmap.putRow(scanLine, line);
	}

	@Deprecated
	public void recycle()
	{
		destroy();
	}

	/** Destroyes the object and must be called if the object is no longer needed */
	public void destroy()
	{
		// A second destroy only logs, so freeing twice never reaches the release calls.
		if (mDestroyed)
		{
			Log.w(getClass(), "wdybitmapbuffer is already dead, but should destroy again");
		} else
		{
			// The flag is set before release, so every checked method rejects the buffer from now
			// on even if release throws.
			mDestroyed = true;
			switch (mDataSource)
			{
				case DATASOURCE_BITMAP:
					mDataBitmap.getBitmap().recycle();
					mDataBitmap = null;
					break;
				case DATASOURCE_BYTEBUFFER:
					Native.getVMRuntime().free(mDataNativeBuffer);
					mDataNativeBuffer = null;
					break;
				case DATASOURCE_MALLOC_BYTEBUFFER:
					Native.getRuntime().free(mDataNativeBuffer);
					mDataNativeBuffer = null;
					break;
				default:
					break;
			}
		}
	}

}
