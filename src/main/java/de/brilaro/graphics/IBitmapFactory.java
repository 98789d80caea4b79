/*
 * Declares every bitmap operation the graphics code reaches through a single factory object:
 * creating, copying, converting, blitting, scaling and transforming bitmaps, encoding to and
 * decoding from files or bytes, reading sizes, and reading or writing EXIF attributes. Colour
 * spaces are passed as the int codes described on IBitmap. Most file-based methods report failure
 * as IOException, and the two nested exceptions are IOException subtypes for that reason.
 */
package de.brilaro.graphics;

import de.brilaro.core.graphics.Dimension;
import de.brilaro.core.graphics.Rect;
import de.brilaro.core.graphics.ScaleOptions;
import de.brilaro.core.math.Matrix3f;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Creates, decodes, encodes and converts bitmaps. The data source hint says where a new bitmap's
 * pixels live; its meaning is up to the implementation.
 */
public interface IBitmapFactory
{
    /**
     * JPG and JPEG are separate constants, so code that switches on a format has to handle both.
     */
    enum Format
    {
        JPG, JPEG, PNG
    }

    /**
     * A file could not be decoded into a bitmap.
     */
    class ExceptionBitmapDecode extends IOException
    {
        private static final long serialVersionUID = 1L;
        /**
         * The file that failed to decode, kept so that callers can name it in their reports.
         */
        private final String mPath;

        public ExceptionBitmapDecode(String message, String path)
        {
            super(message);
            mPath = path;
        }

        public String getPath()
        {
            return mPath;
        }
    }

    /**
     * A file is of a format the factory cannot decode.
     */
    class ExceptionUnsuportedFileFormat extends IOException
    {
        private static final long serialVersionUID = 1L;

        public ExceptionUnsuportedFileFormat(String message)
        {
            super(message);
        }
    }

    List<Format> getSupportedFormats();

    /**
     * colorSpace takes the IBitmap int codes, and dataSourceHint is passed on for the
     * implementation to interpret.
     */
    IBitmap create(int width, int height, int colorSpace, int dataSourceHint);

    void copy(byte[] src, IBitmap dst);

    void copy(IBitmap src, IBitmap dst);

    IBitmap copy(IBitmap src);

    <PlatformImage> PlatformImage createPlatformBitmap(IBitmap src, Class<PlatformImage> platformImageClass);

    void convert(IBitmap src, IBitmap dst);

    void blit(IBitmap src, Rect from, IBitmap dst, int atX, int atY);

    IBitmap scale(IBitmap src, int width, int height, boolean filter, int dataSourceHint);

    IBitmap transform(IBitmap src, IBitmap dst, Matrix3f transformation);

    void encode(IBitmap src, String dst, Format format, int quality) throws IOException;

    IBitmap decode(byte[] data, int offset, int dataSourceHint);

    /**
     * This is the only decode that declares ImageDecoderException; the other byte-array decode
     * declares no checked exception.
     */
    IBitmap decode(byte[] src, int offset, boolean autoRotation) throws ImageDecoderException;

    IBitmap decode(String fname, int dataSourceHint) throws IOException;

    IBitmap decode(String fname, ScaleOptions scale, int dataSourceHint, boolean autorotate) throws IOException;

    /**
     * Returns the de.brilaro.core.graphics Dimension imported above.
     */
    Dimension decodeBitmapSize(String fname, boolean autorotate) throws IOException;

    Map<String, String> readExifAttributes(String fname) throws IOException;

    void writeExifAttributes(String fname, Map<String, String> keyPairs) throws IOException;
}
