/*
 * Holds one bitmap's dimensions, colour space, data source tag and a ByteBuffer of pixel data in
 * memory. The bits per pixel for a colour space come from a static lookup that the factory also
 * uses for sizing. lockData() hands out the held buffer itself, so unlockData() has nothing to
 * copy back, and destroy() drops the buffer so later size queries report 0.
 */
package de.brilaro.graphics.internal;

import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

/**
 * The most simplest implementation, holding the bitmap data in memory
 */
public class DefaultBitmapImpl implements IBitmap
{

    private boolean mDestroyed;
    private int mDatasource;
    private int mWidth;
    private int mHeight;
    private int mColorspace;
    private ByteBuffer mBuffer;
    private int mRowBytes;

    public DefaultBitmapImpl(int datasource, int width, int height, int colorspace, ByteBuffer buffer)
    {
        this.mDatasource = datasource;
        this.mWidth = width;
        this.mHeight = height;
        this.mColorspace = colorspace;
        this.mBuffer = buffer;
        // Row size in bytes, truncated by integer division: width 100 at 32 bits gives 400, width
        // 101 at 12 bits gives 151. The lookup throws for an unknown colour space, so construction
        // fails too.
        mRowBytes = mWidth * getBitsPerPixel() / 8;


    }

    @Override
    public int getRowBytes()
    {
        return mRowBytes;
    }

    @Override
    public int getOccupiedBytes()
    {
        return mBuffer == null ? 0 : mBuffer.capacity();
    }

    @Override
    public int getBufferSize()
    {
        if (mDestroyed)
        {
            return 0;
        }
        // A non-destroyed bitmap is assumed to have a non-null buffer; capacity, not limit, is the
        // reported size.
        return mBuffer.capacity();
    }

    @Override
    public int getWidth()
    {
        return mWidth;
    }

    @Override
    public int getHeight()
    {
        return mHeight;
    }

    @Override
    public int getColorSpace()
    {
        return mColorspace;
    }

    @Override
    public int getBitsPerPixel()
    {
        return getBitsPerPixel(mColorspace);
    }

    public static int getBitsPerPixel(int colorspace)
    {
        switch (colorspace)
        {
            // 4 bytes per pixel formats
            case 0:
            case 1:
            case 2:
                // Colour spaces 0, 1 and 2 are 4 bytes per pixel, the only ones the factory's
                // scale() accepts.
                return 32;
            // 12 bits per pixel formats
            case 17:
            case 35:
            case 40:
                return 12;
            default:
                // Any colour space outside the six listed fails here rather than producing a wrong
                // size.
                throw new RuntimeException("unkown colorspace " + colorspace);
        }
    }

    @Override
    public boolean isDestroyed()
    {
        return mDestroyed;
    }

    @Override
    public void destroy()
    {
        mDestroyed = true;
        // After this, lockData() returns null and getOccupiedBytes() returns 0.
        mBuffer = null;


    }

    @Override
    public ByteBuffer lockData()
    {
        // Writes through the returned buffer go straight into this bitmap's data.
        return mBuffer;
    }

    @Override
    public void unlockData(ByteBuffer buffer)
    {
        //we never copy
    }

    @Override
    public int getDataSource()
    {
        return mDatasource;
    }


}
