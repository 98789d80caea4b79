/*
 * Wraps an Android Bitmap for direct pixel access. When the WDYGraphics library and the
 * mNativeBitmap field are available it works through native calls on the bitmap's handle;
 * otherwise it copies pixels into a direct ByteBuffer. Callers bracket pixel work with lockPixels
 * and unlockPixels and use getPixels in between. In fallback mode, unlocking copies the buffer
 * back into the Bitmap. The deprecated write, read and create methods move a 12-byte header of
 * width, height and type code, followed by the pixel bytes.
 */
package de.brilaro.android.graphics;

import android.graphics.Bitmap;

import de.brilaro.lib.graphics.DMABitmap;
import de.brilaro.lib.utils.thumbnails.BitmapProperties;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class SkiaBitmap implements DMABitmap {
	private Bitmap mBitmap;
	/**
	 * Native handle read by reflection from the Bitmap; stays 0 when the library is unavailable.
	 */
	private int mSkBitmap;
	/**
	 * Bytes per pixel times width times height; for example, 100 by 50 ARGB_8888 gives 4*100*50 =
	 * 20000.
	 */
	private int mSize;

	private static Field sBitmapId;

	private final static boolean LIB_AVAIL;

	static {
		boolean failed = true;
		// Throwable is caught so that a missing library (an Error) or a missing field leaves the
		// class loadable in fallback mode.
		try {
			System.loadLibrary("WDYGraphics");
			// mNativeBitmap is a private field, made accessible once here and shared by all
			// instances.
			sBitmapId = Bitmap.class.getDeclaredField("mNativeBitmap");
			sBitmapId.setAccessible(true);
			failed = false;
		} catch (Throwable e) {
			e.printStackTrace();
			System.err.println("WARNING: SkiaBitmap is in emulation mode, no native library available");
		}
		LIB_AVAIL = !failed;

	}

	private static native ByteBuffer getPixels(int nbmp);

	private static native ByteBuffer getPixels2(int nbmp, int size);

	private static native void putScanline8888(int nbmp, int[] a, int[] r, int[] g, int[] b, int count, int y);

	private static native void getScanline8888(int nbmp, int[] a, int[] r, int[] g, int[] b, int count, int y);

	private static native void lockPixels(int nbmp);

	private static native void unlockPixels(int nbmp);

	private static native void notifyPixelsChanged(int nbmp);

	private static native void getScanline8888Array(int nbmp, int[] line, int count, int y);

	private static native void putScanline8888Array(int nbmp, int[] line, int count, int y);

	public SkiaBitmap(Bitmap bmp) {
		setBitmap(bmp);
	}

	public SkiaBitmap() {

	}

	public void setBitmap(Bitmap bmp) {
		if (LIB_AVAIL) {
			try {
				// A reflection failure is rethrown unchecked before any field changes, so the
				// previous bitmap and handle stay in place.
				mSkBitmap = sBitmapId.getInt(bmp);
			} catch (Exception e) {
				throw new RuntimeException("can't get skbitmap reference");
			}
		}
		// getBytesPerPixel throws for configs other than ARGB_8888 and RGB_565, so only those two
		// can be wrapped.
		mSize = getBytesPerPixel(bmp.getConfig()) * bmp.getWidth() * bmp.getHeight();

		mBitmap = bmp;
	}

	public void notifyPixelsChanged() {
		if (LIB_AVAIL) {
			notifyPixelsChanged(mSkBitmap);
		}
	}

	/**
	 * Fallback pixel copy; it is set only between lockPixels and unlockPixels and is null
	 * otherwise.
	 */
	private ByteBuffer mLockedDummyBuffer;

	/**
	 * Use with caution
	 */
	public ByteBuffer getPixels() {
		if (LIB_AVAIL) {
			return getPixels2(mSkBitmap, mSize);
		}
		return mLockedDummyBuffer;
	}

	/**
	 * lock pixels for free access
	 */
	public void lockPixels() {
		if (LIB_AVAIL) {
			lockPixels(mSkBitmap);
		} else {
			// Copies the pixels into a fresh direct buffer; clear resets the position to 0 so
			// callers start at the first pixel.
			mLockedDummyBuffer = ByteBuffer.allocateDirect(mSize);
			mBitmap.copyPixelsToBuffer(mLockedDummyBuffer);
			mLockedDummyBuffer.clear();
		}
	}

	public void unlockPixels() {
		if (LIB_AVAIL) {
			unlockPixels(mSkBitmap);
		} else {
			// Resets the position so copyPixelsFromBuffer reads from the start even if callers
			// advanced it; the buffer is then dropped.
			mLockedDummyBuffer.clear();
			mBitmap.copyPixelsFromBuffer(mLockedDummyBuffer);
			mLockedDummyBuffer = null;
		}
	}

	public void getRow(int[] scanLine, int rowIdx) {
		getScanline8888Array(mSkBitmap, scanLine, mBitmap.getWidth(), rowIdx);
	}

	public void putRow(int[] scanLine, int rowIdx) {
		putScanline8888Array(mSkBitmap, scanLine, mBitmap.getWidth(), rowIdx);
	}

	/**
	 * write to channel
	 * 
	 * @param channel
	 * @throws IOException
	 */
	@Deprecated
	public void write(WritableByteChannel channel) throws IOException {

		try {
			lockPixels();
			ByteBuffer bb = getPixels();
			// write width, heigth, type

			ByteBuffer header = ByteBuffer.allocate(3 * 4);
			// The int view shares the header's 12 bytes and keeps its big-endian order, so width,
			// height and type code land there in that order.
			IntBuffer intView = header.asIntBuffer();
			intView.put(mBitmap.getWidth());
			intView.put(mBitmap.getHeight());
			intView.put(getType(mBitmap.getConfig()));
			header.rewind();
			channel.write(header);
			channel.write(bb);
		} finally {
			unlockPixels();
		}

	}

	@Deprecated
	public static void decodeSize(BitmapProperties opts, InputStream channel) throws IOException {
		// Reads the same big-endian 12-byte header that write produces, leaving the stream
		// positioned at the pixel bytes.
		DataInputStream din = new DataInputStream(channel);
		int w = din.readInt();
		int h = din.readInt();
		int type = din.readInt();

		opts.outHeight = h;
		opts.outWidth = w;
		opts.outType = type;
	}

	/**
	 * read from channel
	 * 
	 * @param channel
	 * @throws IOException
	 */
	@Deprecated
	public void read(ReadableByteChannel channel) throws IOException {

		if (mBitmap.isRecycled()) {
			throw new RuntimeException("bitmap is recycled");
		}
		if (!mBitmap.isMutable()) {
			throw new RuntimeException("bitmap is unmutable");
		}
		try {
			lockPixels();
			ByteBuffer bb = getPixels();

			ByteBuffer header = ByteBuffer.allocate(3 * 4);
			// A single read may fill fewer than 12 bytes on some channels, so it reads until the
			// header is full or the channel ends.
			while (header.hasRemaining() && channel.read(header) >= 0) {
			}
			header.rewind();
			IntBuffer intView = header.asIntBuffer();
			int w = intView.get();
			int h = intView.get();
			int bpp = intView.get();

			// The header must match this bitmap's width, height and type code exactly, or no
			// pixels are read.
			if (w != mBitmap.getWidth()) {
				throw new RuntimeException("width is not same");
			}
			if (h != mBitmap.getHeight()) {
				throw new RuntimeException("height is not same");
			}
			if (bpp != getType(mBitmap.getConfig())) {
				throw new RuntimeException("depth is not same");
			}

			// Reads until the pixel buffer is full or the channel reports end of stream; a short
			// stream leaves the remaining pixels unchanged.
			while (bb.hasRemaining() && channel.read(bb) >= 0) {
			}
		} finally {
			unlockPixels();
		}

	}

	private void dummyRead(ByteBuffer bb) {
		int bytes = 0;
		while (bb.hasRemaining()) {
			bb.put((byte) 0xaa);
			bytes++;
			System.out.println("written " + bytes);
		}
	}

	@Deprecated
	public static SkiaBitmap create(ReadableByteChannel channel) throws IOException {
		// Reads the header as read does, then builds a mutable bitmap of that size and type to
		// receive the pixels.
		final ByteBuffer header = ByteBuffer.allocate(3 * 4);
		while (header.hasRemaining() && channel.read(header) >= 0) {
		}
		header.rewind();
		IntBuffer intView = header.asIntBuffer();
		int w = intView.get();
		int h = intView.get();
		int bpp = intView.get();

		// Type code 4 gives ARGB_8888 and 2 gives RGB_565; any other code throws before a bitmap
		// is created.
		Bitmap.Config cfg = getConfig(bpp);

		Bitmap bmp = Bitmap.createBitmap(w, h, cfg);
		SkiaBitmap skia = new SkiaBitmap(bmp);

		try {
			skia.lockPixels();
			ByteBuffer bb = skia.getPixels();
			while (bb.hasRemaining() && channel.read(bb) >= 0) {
			}

		} finally {
			skia.unlockPixels();
		}

		return skia;
	}

	@Deprecated
	public static Bitmap.Config getConfig(int type) {
		switch (type) {
		case 4:
			return Bitmap.Config.ARGB_8888;
		case 2:
			return Bitmap.Config.RGB_565;

		default:
			throw new RuntimeException("unsupported type");
		}
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Deprecated
	public static int getType(Bitmap.Config cfg) {
		// Each code equals that config's bytes per pixel, matching getBytesPerPixel; getConfig
		// inverts this mapping.
		switch (cfg) {
		case ARGB_8888:
			return 4;
		case RGB_565:
			return 2;

		default:
			throw new RuntimeException("unsupported format");
		}
	}

	@Deprecated
	public static int getBytesPerPixel(Bitmap.Config cfg) {
		switch (cfg) {
		case ARGB_8888:
			return 4;
		case RGB_565:
			return 2;

		default:
			throw new RuntimeException("unsportted format");
		}
	}
}
