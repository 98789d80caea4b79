package de.brilaro.graphics;

import java.nio.ByteBuffer;

/**
 * A bitmap whose pixels lie in a ByteBuffer. The colour space is an int: 0 premultiplied RGBA
 * 8888, 1 RGBA 8888, 2 ARGB 8888 (32 bits a pixel), 17, 35 and 40 YUV formats (12 bits a pixel).
 */
public interface IBitmap
{
    /**
     * The colour spaces an image filter can state as supported, in the order of the int codes.
     */
    enum Colorspace
    {
        /**
         * Each constant's ordinal equals its int code, and fromInt relies on this order.
         */
        PRE_RGBA_8888, RGBA_8888, ARGB_8888;

        public static Colorspace fromInt(int colorspace)
        {
            // Codes outside 0..2 give null, including the YUV codes 17, 35 and 40.
            return colorspace >= 0 && colorspace < values().length ? values()[colorspace] : null;
        }
    }

    int getWidth();

    int getHeight();

    int getColorSpace();

    int getBitsPerPixel();

    int getRowBytes();

    /** Bytes the bitmap holds in memory. */
    int getOccupiedBytes();

    /** Bytes of the pixel buffer; 0 once destroyed. */
    int getBufferSize();

    /** Where the pixels live, as given at creation (the data source hint). */
    int getDataSource();

    /** The pixel buffer; give it back with unlockData. */
    ByteBuffer lockData();

    /**
     * Takes back the buffer that lockData handed out.
     */
    void unlockData(ByteBuffer buffer);

    boolean isDestroyed();

    void destroy();
}
