/*
 * Puts one of three pixel stores behind IBitmap, and hides the difference inside lockData and
 * unlockData. Buffer-backed instances hand out their own buffer. A bitmap-backed instance hands
 * out a fresh direct copy, which is written back only when the bitmap is mutable. lockPixels keeps
 * that locked buffer in a field, so getPixels can reach it until unlockPixels. destroy runs once:
 * it recycles the bitmap or destroys the managed buffer and drops every reference, after which the
 * size queries report 0.
 */
package de.brilaro.android.bitmap;

import android.graphics.Bitmap;

import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.internal.DefaultBitmapImpl;

import java.nio.ByteBuffer;

/**
 * A bitmap of the image code, held by an Android Bitmap (data source 1), a ByteBuffer (2) or a
 * managed native buffer (3). Colour spaces as in IBitmap; an Android ARGB_8888 bitmap is
 * premultiplied RGBA in memory (0). The pixels of an Android bitmap are copied out on lockData and
 * back on unlockData.
 */
public class WDYBitmapBuffer implements IBitmap {
    private static final int DATASOURCE_BITMAP = 1;
    private static final int DATASOURCE_BYTEBUFFER = 2;
    private static final int DATASOURCE_MANAGED = 3;

    private final int mWidth;
    private final int mHeight;
    private final int mColorSpace;
    private final int mDataSource;
    private Bitmap mBitmap;
    private ByteBuffer mBuffer;
    private BitmapNative.ManagedByteBuffer mManaged;
    private boolean mDestroyed;
    private ByteBuffer mLocked;

    private WDYBitmapBuffer(int width, int height, int colorSpace, int dataSource) {
        mWidth = width;
        mHeight = height;
        mColorSpace = colorSpace;
        mDataSource = dataSource;
    }

    public static WDYBitmapBuffer createBitmapBuffer(Bitmap bitmap) {
        // Colour space 0 is set here whatever the bitmap's config is.
        WDYBitmapBuffer b = new WDYBitmapBuffer(bitmap.getWidth(), bitmap.getHeight(), 0, DATASOURCE_BITMAP);
        b.mBitmap = bitmap;
        return b;
    }

    public static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorSpace, boolean useNative) {
        // For example, 100x50 pixels in a 32-bit colour space need 100*50*32/8 = 20000 bytes;
        // useNative chooses a direct buffer over a heap buffer.
        int size = width * height * DefaultBitmapImpl.getBitsPerPixel(colorSpace) / 8;
        return createBitmapBuffer(width, height, colorSpace, useNative ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size));
    }

    public static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorSpace, ByteBuffer buffer) {
        WDYBitmapBuffer b = new WDYBitmapBuffer(width, height, colorSpace, DATASOURCE_BYTEBUFFER);
        b.mBuffer = buffer;
        return b;
    }

    public static WDYBitmapBuffer createBitmapBuffer(int width, int height, int colorSpace, BitmapNative.ManagedByteBuffer buffer) {
        WDYBitmapBuffer b = new WDYBitmapBuffer(width, height, colorSpace, DATASOURCE_MANAGED);
        b.mManaged = buffer;
        // The ByteBuffer is cached so that lockData and getBufferSize treat this instance like a
        // plain buffer; mManaged is kept so that destroy can release it.
        b.mBuffer = buffer.getByteBuffer();
        return b;
    }

    /**
     * The Android bitmap itself for a bitmap held by one, else a new ARGB_8888 bitmap with a copy of
     * the pixels (32-bit colour spaces only).
     */
    public static Bitmap createAndroidBitmap(WDYBitmapBuffer buffer) {
        if (buffer.mDataSource == DATASOURCE_BITMAP) {
            return buffer.mBitmap;
        }
        if (buffer.getBitsPerPixel() != 32) {
            throw new IllegalArgumentException("cannot make an android bitmap of colorspace " + buffer.mColorSpace);
        }
        Bitmap bmp = Bitmap.createBitmap(buffer.mWidth, buffer.mHeight, Bitmap.Config.ARGB_8888);
        ByteBuffer pixels = buffer.lockData();
        try {
            // copyPixelsFromBuffer reads from the buffer's current position, so the buffer is
            // rewound first.
            pixels.rewind();
            bmp.copyPixelsFromBuffer(pixels);
        } finally {
            // For a buffer-backed source, unlockData does nothing, because the bytes were read in
            // place.
            buffer.unlockData(pixels);
        }
        return bmp;
    }

    /**
     * Copies the pixels of one bitmap into another of the same buffer size.
     */
    public static void copy(IBitmap from, IBitmap to) {
        // Only byte counts are compared, not width, height or colour space, so a 10x20 and a 20x10
        // bitmap in the same space both pass.
        if (from.getBufferSize() != to.getBufferSize()) {
            throw new IllegalArgumentException("the bitmaps differ in size: " + from.getBufferSize() + " != " + to.getBufferSize());
        }
        ByteBuffer src = from.lockData();
        try {
            ByteBuffer dst = to.lockData();
            try {
                // Both buffers are rewound so the copy starts at byte 0 whatever earlier calls
                // left behind, and the last rewind leaves dst positioned for reading.
                src.rewind();
                dst.rewind();
                dst.put(src);
                dst.rewind();
            } finally {
                to.unlockData(dst);
            }
        } finally {
            from.unlockData(src);
        }
    }

    /**
     * A copy in a new buffer of the same colour space.
     */
    public WDYBitmapBuffer copy() {
        // The copy always gets a direct buffer in the same colour space, even when this instance
        // is bitmap-backed; in that case the copy reads the bitmap's copied-out bytes.
        WDYBitmapBuffer c = createBitmapBuffer(mWidth, mHeight, mColorSpace, true);
        copy(this, c);
        return c;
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
    public int getColorSpace() {
        return mColorSpace;
    }

    @Override
    public int getBitsPerPixel() {
        return DefaultBitmapImpl.getBitsPerPixel(mColorSpace);
    }

    @Override
    public int getRowBytes() {
        // For example, a width of 100 at 32 bits gives 400 bytes per row, with no padding.
        return mWidth * getBitsPerPixel() / 8;
    }

    @Override
    public int getOccupiedBytes() {
        return mDestroyed ? 0 : getBufferSize();
    }

    @Override
    public int getBufferSize() {
        if (mDestroyed) {
            return 0;
        }
        // The size is the bitmap's byte count, or else the buffer's capacity rather than its
        // limit.
        return mDataSource == DATASOURCE_BITMAP ? mBitmap.getByteCount() : mBuffer.capacity();
    }

    @Override
    public int getDataSource() {
        return mDataSource;
    }

    @Override
    public ByteBuffer lockData() {
        if (mDataSource != DATASOURCE_BITMAP) {
            return mBuffer;
        }
        // Each call allocates a new direct buffer, so two lockData calls give independent copies,
        // and the bitmap sees only what unlockData writes back.
        ByteBuffer pixels = ByteBuffer.allocateDirect(mBitmap.getByteCount());
        mBitmap.copyPixelsToBuffer(pixels);
        pixels.rewind();
        return pixels;
    }

    @Override
    public void unlockData(ByteBuffer buffer) {
        // This does nothing for a null buffer, an immutable bitmap or a buffer-backed instance; in
        // the last case, writes already landed in place.
        if (mDataSource == DATASOURCE_BITMAP && buffer != null && mBitmap.isMutable()) {
            buffer.rewind();
            mBitmap.copyPixelsFromBuffer(buffer);
        }
    }

    /**
     * Makes getPixels valid until unlockPixels.
     */
    public void lockPixels() {
        // Pair this with unlockPixels before locking again, because a second lockPixels replaces
        // the held buffer without writing it back.
        mLocked = lockData();
    }

    public ByteBuffer getPixels() {
        // Without a lock, a buffer-backed instance still returns its buffer, while a bitmap-backed
        // one returns null because mBuffer is never set for it.
        return mLocked != null ? mLocked : mBuffer;
    }

    public void unlockPixels() {
        unlockData(mLocked);
        mLocked = null;
    }

    public int getBytesPerPixel() {
        return getBitsPerPixel() / 8;
    }

    @Override
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public void destroy() {
        // A repeated call returns at once, so recycle and the managed destroy each run at most
        // once.
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        if (mBitmap != null) {
            mBitmap.recycle();
        }
        if (mManaged != null) {
            try {
                // An IOException from the managed buffer is ignored, and the instance still counts
                // as destroyed.
                mManaged.destroy();
            } catch (java.io.IOException ignored) {
            }
        }
        mBitmap = null;
        mBuffer = null;
        mManaged = null;
    }
}
