/*
 * Supplies plain in-memory bitmap operations on top of DefaultBitmapImpl: allocating bitmaps,
 * byte-wise copying and format conversion, and scaling of 32-bit bitmaps. Every operation reads or
 * writes pixel data through lockData(), with unlockData() in a finally block, using absolute
 * indices so buffer positions are never moved. scale() allocates its result through create() and
 * fills it with Resize's bilinear routine. decode(String, ScaleOptions, ...) chains decode(String,
 * int), scale() and destroy() of the intermediate bitmap. Platform bitmaps, encoding, EXIF,
 * blitting and transforms throw in this class.
 */
package de.brilaro.graphics.internal;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.Rect;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.math.Matrix3f;
import de.brilaro.graphics.IBitmap;
import de.brilaro.graphics.IBitmapFactory;
import de.brilaro.graphics.ImageDecoderException;
import de.brilaro.graphics.base.Convert;
import de.brilaro.graphics.base.Resize;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class DefaultBitmapFactoryImpl implements IBitmapFactory
{

    /**
     * Replaced by an unmodifiable view in the constructor, so callers of getSupportedFormats()
     * cannot alter it.
     */
    private List<Format> mSupportedFormats = new ArrayList<>();

    public DefaultBitmapFactoryImpl()
    {
        mSupportedFormats.add(Format.JPG);
        mSupportedFormats.add(Format.JPEG);
        mSupportedFormats.add(Format.PNG);
        mSupportedFormats = Collections.unmodifiableList(mSupportedFormats);
    }

    @Override
    public List<Format> getSupportedFormats()
    {
        return mSupportedFormats;
    }

    @Override
    public IBitmap create(int nWidth, int nHeight, int nColorSpace, int nDataSourceHint)
    {
        // any hint other than 3 gets a direct buffer with data source 2
        if (nDataSourceHint != 3)
        {
            // Buffer size is bitsPerPixel * width * height / 8; a 12-bit 640x480 bitmap gets
            // 460800 bytes. An unknown colour space throws from getBitsPerPixel before allocation.
            return new DefaultBitmapImpl(2, nWidth, nHeight, nColorSpace, ByteBuffer.allocateDirect(DefaultBitmapImpl.getBitsPerPixel(nColorSpace) * nWidth * nHeight / 8));
        } else
        {
            return new DefaultBitmapImpl(3, nWidth, nHeight, nColorSpace, ByteBuffer.allocate(DefaultBitmapImpl.getBitsPerPixel(nColorSpace) * nWidth * nHeight / 8));
        }

    }

    @Override
    public void copy(byte[] ibb, IBitmap dst)
    {
        // The array must fill the bitmap's buffer exactly; getBufferSize() is 0 for a destroyed
        // bitmap, so only an empty array would pass then.
        if (ibb.length != dst.getBufferSize())
        {
            throw new IllegalArgumentException("src buffer size does not match bitmap buffer size: " + ibb.length + " vs " + dst.getBufferSize());
        }
        ByteBuffer buffer = dst.lockData();
        try
        {
            final int len = ibb.length;
            for (int i = 0; i < len; i++)
            {
                // Absolute put leaves the buffer's position untouched for later users of the same
                // buffer.
                buffer.put(i, ibb[i]);
            }
        } finally
        {
            dst.unlockData(buffer);
        }

    }

    @Override
    public void copy(IBitmap src, IBitmap dst)
    {
        // Equal sizes are checked up front, so looping to the source capacity cannot overrun the
        // destination.
        if (src.getBufferSize() != dst.getBufferSize())
        {
            throw new IllegalArgumentException("the src and dst buffers have not equal sizes " + src.getBufferSize() + "!=" + dst.getBufferSize());
        }
        // The source is locked first and unlocked last; the nested finally blocks release each
        // lock even if the other lock or the copy throws.
        ByteBuffer srcBB = src.lockData();
        try
        {
            ByteBuffer dstBB = dst.lockData();
            try
            {
                //TODO: performance
                int len = srcBB.capacity();
                for (int i = 0; i < len; i++)
                {
                    dstBB.put(i, srcBB.get(i));
                }
            } finally
            {
                dst.unlockData(dstBB);
            }
        } finally
        {

            src.unlockData(srcBB);
        }
    }

    @Override
    public <PlatformImage> PlatformImage createPlatformBitmap(IBitmap nv21Bitmap, Class<PlatformImage> pType)
    {
        throw new RuntimeException("This bare implementation does not provide any know-how about platform bitmaps. Please provide the correct libraries which implements this method properly.");
    }

    @Override
    public void convert(IBitmap src, IBitmap dst)
    {
        Convert.convert(src, dst);
    }

    @Override
    public IBitmap decode(byte[] data, int offset, int dataSourceHint)
    {
        throw new RuntimeException("This bare implementation does not provide any know-how about platform specific decoding");
    }

    @Override
    public void blit(IBitmap src, Rect from, IBitmap dst, int atX, int atY)
    {
        // TODO support cropping
        throw new RuntimeException("I was to lazy to provide a default implementation");
    }

    @Override
    public IBitmap copy(IBitmap src)
    {
        throw new RuntimeException("I was to lazy to provide a default implementation");
    }

    @Override
    public IBitmap scale(IBitmap src, int nWidth, int nHeight, boolean filter, int dataSourceHint)
    {
        LoggerFactory.getLogger(getClass()).info("TODO: override me to provide an efficent implementation: scale(IBitmap src, int nWidth, int nHeight, boolean filter, int dataSourceHint)");
        // color spaces 0, 1 and 2 are the 32 bit formats
        if (src.getColorSpace() != 1 && src.getColorSpace() != 0 && src.getColorSpace() != 2)
        {
            throw new IllegalArgumentException("this implementation does not support scaling other than 4 bytes formats");
        }
        if (src.getWidth() == nWidth && nHeight == src.getHeight())
        {
            // Same dimensions return the very same bitmap object, not a copy, so the caller then
            // holds the source itself.
            return src;
        }

        // The result keeps the source colour space; only size and data source hint come from the
        // arguments.
        IBitmap dst = create(nWidth, nHeight, src.getColorSpace(), dataSourceHint);
        ByteBuffer srcBB = src.lockData();
        try
        {
            ByteBuffer dstBB = dst.lockData();
            try
            {
                // Dimensions are read back from the new bitmap, so they match the size its buffer
                // was allocated for.
                Resize.resize_bilinear_8888(srcBB, dstBB, src.getWidth(), src.getHeight(), dst.getWidth(), dst.getHeight());
            } finally
            {
                dst.unlockData(dstBB);
            }
        } finally
        {
            src.unlockData(srcBB);
        }

        return dst;
    }

    @Override
    public IBitmap transform(IBitmap src, IBitmap dst, Matrix3f transformation)
    {
        // TODO support this
        throw new NotYetImplementedException();
    }

    @Override
    public void encode(IBitmap src, String dst, Format format, int quality) throws IOException
    {
        // TODO support this
        throw new NotYetImplementedException();
    }

    @Override
    public IBitmap decode(String fname, ScaleOptions scale, int dataSourceHint, boolean autorotate) throws IOException
    {
        // TODO support this
        LoggerFactory.getLogger(getClass()).info("TODO: override me to provide an efficent implementation: decode(String fname, ScaleOptions scale, int dataSourceHint, boolean autoRotate)");
        // Only the non-rotating path is handled; any request for rotation fails before the file is
        // read.
        if (autorotate == true)
        {
            throw new RuntimeException("rotation not supported");
        }

        // In this class decode(String, int) throws NotYetImplementedException, so this method
        // completes only when that overload is overridden.
        IBitmap src = decode(fname, dataSourceHint);
        // Target size is the decoded size scaled by the ScaleOptions, then passed to scale().
        Dimension dim = new Dimension(src.getWidth(), src.getHeight()).scale(scale);

        IBitmap dst = scale(src, dim.getWidth(), dim.getHeight(), true, dataSourceHint);

        // The full-size intermediate is released once the scaled copy exists.
        src.destroy();

        return dst;


    }

    @Override
    public Dimension decodeBitmapSize(String fname, boolean autorotate) throws IOException
    {
        // TODO support this
        if (autorotate == true)
        {
            throw new NotYetImplementedException("no code for that");
        }
        // Width and height come from SimpleImageInfo for the file, without decoding pixels into a
        // bitmap.
        SimpleImageInfo info = new SimpleImageInfo(new File(fname));
        return new Dimension(info.getWidth(),info.getHeight());
    }

    @Override
    public Map<String, String> readExifAttributes(String fname) throws IOException
    {
        // TODO support this
        throw new NotYetImplementedException();
    }

    @Override
    public void writeExifAttributes(String fname, Map<String, String> keyPairs) throws IOException
    {
        // TODO support this
        throw new NotYetImplementedException();
    }


    @Override
    public IBitmap decode(String fname, int dataSourceHint) throws IOException
    {
        throw new NotYetImplementedException();
    }

    @Override
    public IBitmap decode(byte[] src, int offset, boolean autoRotation) throws ImageDecoderException
    {
        // TODO support this
        throw new NotYetImplementedException();
    }
}
