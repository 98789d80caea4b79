/*
 * Holds raw pixel bytes in a Java byte array, together with width, height and a bytes-per-pixel
 * count, and converts between that array and ARGB_8888 Android bitmaps. Instances come only from
 * the static factories. wrap and setBuffer use the given array directly, so changes through either
 * reference are seen by both.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ManagedByteBuffer {
    private byte[] mBuffer;
    private int mWidth;
    private int mHeight;
    private int mColumnBytes;

    private ManagedByteBuffer() {

    }

    /**
     * The array must hold at least width*height*4 bytes in the bitmap's pixel byte order, as
     * produced by allocate(Bitmap); copyPixelsFromBuffer throws if it is too short. mColumnBytes
     * is not consulted.
     */
    public static Bitmap allocate(ManagedByteBuffer mb) {
        Bitmap bmp = Bitmap.createBitmap(mb.mWidth, mb.mHeight, Bitmap.Config.ARGB_8888);
        ByteBuffer bb = ByteBuffer.wrap(mb.mBuffer);
        bmp.copyPixelsFromBuffer(bb);
        return bmp;
    }

    public static ManagedByteBuffer wrap(byte[] data, int width, int height, int colBytes) {
        ManagedByteBuffer bb = new ManagedByteBuffer();
        bb.mBuffer = data;
        bb.mWidth = width;
        bb.mHeight = height;
        bb.mColumnBytes = colBytes;
        return bb;
    }

    public static ManagedByteBuffer allocate(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // Sized at 4 bytes per pixel to match ARGB_8888, so 100x50 needs 20,000 bytes.
        byte[] buffer = new byte[w * h * 4];
        ByteBuffer bb = ByteBuffer.wrap(buffer);

        bmp.copyPixelsToBuffer(bb);

        ManagedByteBuffer ib = new ManagedByteBuffer();
        ib.mColumnBytes = 4;
        ib.mHeight = h;
        ib.mWidth = w;
        ib.mBuffer = buffer;
        return ib;
    }

    /**
     * size is independent of w, h and columnBytes, and the array starts zero-filled.
     */
    public static ManagedByteBuffer allocate(int size, int w, int h, int columnBytes) {
        ManagedByteBuffer ib = new ManagedByteBuffer();
        ib.mBuffer = new byte[size];
        ib.mWidth = w;
        ib.mHeight = h;
        ib.mColumnBytes = columnBytes;
        return ib;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public void setBuffer(byte[] mBuffer) {
        this.mBuffer = mBuffer;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getColumnBytes() {
        return mColumnBytes;
    }

    public void setColumnBytes(int columnBytes) {
        this.mColumnBytes = columnBytes;
    }

    /**
     * Copies the whole array; the lengths must match exactly, and width, height and column bytes
     * are not copied.
     */
    public void copyPixelsFrom(ManagedByteBuffer buffer) {
        if (mBuffer.length != buffer.mBuffer.length) {
            throw new IllegalArgumentException("buffersize not equal");
        }
        System.arraycopy(buffer.mBuffer, 0, mBuffer, 0, buffer.mBuffer.length);
    }
}
