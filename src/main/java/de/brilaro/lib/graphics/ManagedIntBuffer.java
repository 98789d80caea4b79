/*
 * Holds one packed ARGB int per pixel in a Java int array, together with width, height and a
 * bytes-per-pixel count, either filled from an Android bitmap or allocated empty.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;

public class ManagedIntBuffer {
    private int[] mBuffer;
    private int mWidth;
    private int mHeight;
    private int mColumnBytes;

    private ManagedIntBuffer() {

    }

    public static ManagedIntBuffer allocate(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        int[] buffer = new int[w * h];
        // A stride of w packs rows back to back, so pixel (x, y) is at index y*w + x. getPixels
        // returns non-premultiplied ARGB colors whatever the bitmap's config. Example: 100x50
        // gives 5000 ints.
        bmp.getPixels(buffer, 0, w, 0, 0, w, h);

        ManagedIntBuffer ib = new ManagedIntBuffer();
        // 4 reflects the 32-bit int stored per pixel.
        ib.mColumnBytes = 4;
        ib.mHeight = h;
        ib.mWidth = w;
        ib.mBuffer = buffer;
        return ib;
    }

    /**
     * size counts ints, not bytes, and is not checked against w*h.
     */
    public static ManagedIntBuffer allocate(int size, int w, int h, int columnBytes) {
        ManagedIntBuffer ib = new ManagedIntBuffer();
        ib.mBuffer = new int[size];
        ib.mWidth = w;
        ib.mHeight = h;
        ib.mColumnBytes = columnBytes;
        return ib;
    }

    public int[] getBuffer() {
        return mBuffer;
    }

    public void setBuffer(int[] mBuffer) {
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
     * The lengths must match exactly; only the pixel ints are copied, not the dimensions.
     */
    public void copyPixelsFrom(ManagedIntBuffer buffer) {
        if (mBuffer.length != buffer.mBuffer.length) {
            throw new IllegalArgumentException("buffersize not equal");
        }
        System.arraycopy(buffer.mBuffer, 0, mBuffer, 0, buffer.mBuffer.length);
    }
}
