/*
 * Rewrites each pixel of one 32-bit bitmap into another 32-bit colour space by passing it through
 * straight RGBA: the source int is turned into RGBA, and that RGBA value into the target layout.
 * Both bitmaps stay locked for the whole loop and are unlocked in reverse order, even when the
 * loop throws.
 */
package de.brilaro.graphics.base;

import de.brilaro.graphics.IBitmap;

import java.nio.ByteBuffer;

/**
 * Converts pixels between the 32-bit colour spaces: 0 premultiplied RGBA, 1 RGBA, 2 ARGB.
 */
public class Convert
{
    public static void convert(IBitmap src, IBitmap dst)
    {
        int from = src.getColorSpace();
        int to = dst.getColorSpace();
        // Only the codes 0 to 2 are accepted, so the YUV codes are rejected here.
        if (from < 0 || from > 2 || to < 0 || to > 2)
            throw new IllegalArgumentException("cannot convert colorspace " + from + " to " + to);
        if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight())
            throw new IllegalArgumentException("the bitmaps differ in size");
        ByteBuffer in = src.lockData();
        try
        {
            ByteBuffer out = dst.lockData();
            try
            {
                int pixels = src.getWidth() * src.getHeight();
                // Reads and writes absolute ints at i * 4 with no row padding, using each buffer's
                // own byte order.
                for (int i = 0; i < pixels; i++)
                    out.putInt(i * 4, fromRGBA(toRGBA(in.getInt(i * 4), from), to));
            } finally
            {
                dst.unlockData(out);
            }
        } finally
        {
            src.unlockData(in);
        }
    }

    private static int toRGBA(int p, int colorspace)
    {
        // ARGB is rotated left by one byte: 0xAARRGGBB becomes 0xRRGGBBAA.
        if (colorspace == 2)
            return (p << 8) | (p >>> 24);
        if (colorspace == 0)
        {
            int a = p & 0xFF;
            // A fully transparent pixel becomes 0, which also keeps unscale from dividing by zero.
            if (a == 0)
                return 0;
            return (unscale(p >>> 24, a) << 24) | (unscale((p >> 16) & 0xFF, a) << 16) | (unscale((p >> 8) & 0xFF, a) << 8) | a;
        }
        return p;
    }

    private static int fromRGBA(int p, int colorspace)
    {
        if (colorspace == 2)
            return (p >>> 8) | (p << 24);
        if (colorspace == 0)
        {
            int a = p & 0xFF;
            // Each colour is scaled by alpha / 255 with integer truncation; for example, red 200
            // at alpha 128 gives 200 * 128 / 255 = 100.
            return ((p >>> 24) * a / 255 << 24) | (((p >> 16) & 0xFF) * a / 255 << 16) | (((p >> 8) & 0xFF) * a / 255 << 8) | a;
        }
        return p;
    }

    private static int unscale(int c, int a)
    {
        // The cap handles a colour that exceeds its alpha: for example, c = 200 and a = 100 gives
        // 510, which is stored as 255.
        return Math.min(255, c * 255 / a);
    }
}
