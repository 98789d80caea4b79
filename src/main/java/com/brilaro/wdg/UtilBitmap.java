package com.brilaro.wdg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Copies of bitmaps.
 */
public final class UtilBitmap {
	private UtilBitmap() {
	}

	/**
	 * A new bitmap on the heap with the size, pixel format, byte order and pixels of src.
	 */
	public static IBitmap copy(IBitmap src) {
		// Locked only to read the byte order, so the copy keeps the endianness of src.
		ByteOrder order = src.lockData().order();
		src.unlockData();
		IBitmap dst = new HeapBitmap(src.getWidth(), src.getHeight(), src.getPixelFormat(), order);
		copy(src, dst);
		return dst;
	}

	/**
	 * Copies the pixels of src into dst, which has the same size and pixel format.
	 */
	public static void copy(IBitmap src, IBitmap dst) {
		// Duplicates let clear() reset position and limit without moving the bitmaps' own buffers;
		// both unlocks run even when put fails.
		ByteBuffer from = src.lockData().duplicate();
		try {
			ByteBuffer to = dst.lockData().duplicate();
			try {
				from.clear();
				to.clear();
				// Copies the whole capacity of src; throws BufferOverflowException when dst is
				// smaller.
				to.put(from);
			} finally {
				dst.unlockData();
			}
		} finally {
			src.unlockData();
		}
	}

	private static final class HeapBitmap implements IBitmap {
		private final int mWidth, mHeight;
		private final PixelFormat mFormat;
		private ByteBuffer mData;

		HeapBitmap(int width, int height, PixelFormat format, ByteOrder order) {
			mWidth = width;
			mHeight = height;
			mFormat = format;
			// Size in bytes, e.g. 100 x 50 at 32 bits is 20000.
			mData = ByteBuffer.allocate(width * height * format.getBitsPerPixel() / 8).order(order);
		}

		@Override
		public int getWidth() {
			return mWidth;
		}

		@Override
		public int getHeight() {
			return mHeight;
		}

		@Override
		public PixelFormat getPixelFormat() {
			return mFormat;
		}

		@Override
		public ByteBuffer lockData() {
			return mData;
		}

		@Override
		public void unlockData() {
		}

		@Override
		public void destroy() {
			// The memory is left to the garbage collector; lockData gives null afterwards.
			mData = null;
		}
	}
}
