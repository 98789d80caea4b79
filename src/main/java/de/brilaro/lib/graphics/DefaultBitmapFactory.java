/*
 * Decodes image files into WDYBitmapBuffer objects, optionally downscaled and EXIF-rotated, and
 * writes buffers back out as PNG, JPEG or a raw format. In decodeFile, decodeSize reads the
 * dimensions and an integer sample size gives a cheap rough decode. createBitmap then applies a
 * rotate-and-scale matrix to reach the exact size. The raw format is a 12-byte RAWHeader followed
 * by width*height*bytesPerPixel pixel bytes, a layout that encodeFile, loadRAWFile and
 * allocateRAWFile share. The stream methods chain a full in-memory decode or load with encodeFile.
 */
package de.brilaro.lib.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import de.brilaro.lib.api.android.API10;
import de.brilaro.lib.api.android.API11;
import de.brilaro.lib.api.android.APIAbstractionLayer;
import de.brilaro.lib.utils.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class DefaultBitmapFactory implements WDYBitmapFactory {

    /**
     * Carries the path that failed to decode, readable through getFile.
     */
    public static class BitmapDecodeException extends IOException {

        private int mErrorCode;
        private String mFile;

        public BitmapDecodeException(String message, String file, Throwable cause) {
            super(message, cause);
            mFile = file;
        }

        public BitmapDecodeException(String detailMessage, String file) {
            super(detailMessage);
            mFile = file;
        }

        public String getFile() {
            return mFile;
        }

    }

    /**
     * With null opts the image is decoded at full size as mutable ARGB_8888. Otherwise the config
     * comes from opts.colorspace, and with a scaleMode the result has exactly the size that
     * BitmapSize.calculateOutSize computes. A null result from the decoder in any branch becomes a
     * BitmapDecodeException.
     */
    public WDYBitmapBuffer decodeFile(String pathName, Options opts) throws IOException,
            BitmapDecodeException {

        BitmapFactory.Options dops = new BitmapFactory.Options();
        if (APIAbstractionLayer.SDK_CURRENT >= 10) {
            // Set on the shared options, so it applies to every decode branch below.
            API10.BitmapOptions_setInPreferQualityOverSpeed(dops, true);
        }

        WDYBitmapBuffer buffer;

        if (opts == null) {
            // just get as is
            dops.inMutable = true;
            dops.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeFile(pathName, dops);
            if (bmp == null) {
                throw new BitmapDecodeException("cannot decode image " + pathName, pathName);
            } else {
                buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
            }
        } else {

            // do scaling magic

            if (APIAbstractionLayer.SDK_CURRENT >= 11) {
                API11.BitmapOptions_inMutable(dops, true);
            }
            dops.inPreferredConfig = WDYBitmapBuffer.getAndroidConfig(opts.colorspace);

            if (opts.scaleMode != null) {
                BitmapSize size = new BitmapSize();
                decodeSize(pathName, size);
                size.calculateOutSize(opts.scaleMode);
                // The larger scale picks the factor, so the subsampled decode is not smaller than
                // the target on either axis. Example: 4000x3000 to 1200x900 gives scale 0.3, and
                // 1/0.3 = 3.33 truncates to 3. The decoder rounds this down to a power of two,
                // here 2, giving 2000x1500.
                int samplingFac = (int) (1f / Math.max(size.outScaleX, size.outScaleY));
                // Upscaling gives a scale above 1: a scale of 2 gives 1/2 = 0.5, which truncates
                // to 0. It is clamped to 1 so the image is decoded at full resolution.
                if (samplingFac <= 0) {
                    samplingFac = 1;
                }
                dops.inSampleSize = samplingFac;
                Bitmap roughScaled = BitmapFactory.decodeFile(pathName, dops);
                if (roughScaled == null) {
                    throw new BitmapDecodeException("cannot decode image " + pathName, pathName);
                }

                int rot = 0;
                if (opts.exifAutoRotate) {
                    rot = getEXIFRotationAngle(pathName);
                }

                // The rough decode is used as is only when it already has the target size and no
                // rotation is needed.
                if (rot == 0 && roughScaled.getWidth() == size.outWidth
                        && roughScaled.getHeight() == size.outHeight) {
                    buffer = WDYBitmapBuffer.createBitmapBuffer(roughScaled);
                } else {
                    // The remaining scale from the rough size to the target size, e.g. 1200/2000 =
                    // 0.6 on each axis in the example above.
                    float fineScaleX = size.outWidth / (float) roughScaled.getWidth();
                    float fineScaleY = size.outHeight / (float) roughScaled.getHeight();

                    Matrix mat = new Matrix();

                    // Calling preRotate and then preScale yields rotate(scale(p)), so pixels are
                    // scaled in source orientation and then rotated. At 90 or 270 degrees the
                    // output's width and height are therefore swapped relative to size.outWidth
                    // and size.outHeight.
                    mat.preRotate(rot);
                    mat.preScale(fineScaleX, fineScaleY);

                    Log.d(WDYBitmapFactory.class, "creating finescaled " + size);
                    Bitmap fineScaled = createBitmap(roughScaled, 0, 0, roughScaled.getWidth(),
                            roughScaled.getHeight(),
                            mat, true);
                    // createBitmap can return its source unchanged, and that bitmap must stay
                    // alive because it becomes the buffer.
                    if (fineScaled != roughScaled) {
                        roughScaled.recycle();
                    }
                    buffer = WDYBitmapBuffer.createBitmapBuffer(fineScaled);
                }
            } else {
                Bitmap bmp = BitmapFactory.decodeFile(pathName, dops);
                if (bmp == null) {
                    throw new BitmapDecodeException("cannot decode image " + pathName, pathName);
                } else {
                    buffer = WDYBitmapBuffer.createBitmapBuffer(bmp);
                }
            }
        }
        return buffer;
    }

    /**
     * Returns a bitmap taken (a subset) from the source, or the source itself if nothing would change.<br>
     * In difference to the build in Bitmap.createBitmap method, this allows matrix transformations without the result
     * being BitmapConfig.ALPHA_8.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height,
                                      Matrix m, boolean filter) {
        if (x + width > source.getWidth()) {
            throw new IllegalArgumentException("x + width must be <= bitmap.width()");
        }
        if (y + height > source.getHeight()) {
            throw new IllegalArgumentException("y + height must be <= bitmap.height()");
        }

        // check if we can just return our argument unchanged
        if (!source.isMutable()
                && x == 0 && y == 0
                && width == source.getWidth() && height == source.getHeight()
                && (m == null || m.isIdentity())) {
            // Only immutable sources are returned unchanged; a mutable one is always copied below,
            // even with no crop or transform.
            return source;
        }

        int neww = width;
        int newh = height;
        Canvas canvas = new Canvas();
        Bitmap bitmap;
        Paint paint;

        Rect srcR = new Rect(x, y, x + width, y + height);
        RectF dstR = new RectF(0, 0, width, height);

        /*
         * The presence of a matrix means that we need to take care of alpha, as it will almost certainly create non
         * rectangular blits.
         */
        if (m != null && !m.isIdentity()) {
            // Clearing is needed when the source has alpha or the matrix skews or rotates by a
            // non-right angle, because parts of the new bitmap are then not covered by opaque
            // pixels. An opaque source under scaling or right-angle rotation fills the bitmap
            // completely.
            boolean transformed = !source.hasAlpha() && m.rectStaysRect() ? false : true;

            RectF deviceR = new RectF();
            // Example: a 100x50 rect rotated 90 degrees maps to left -50, top 0, width 50, height
            // 100. The new bitmap is then 50x100, and the translate below shifts the content by
            // +50 in x so it lands in view.
            m.mapRect(deviceR, dstR);

            // Fractional sizes round to the nearest integer, e.g. 2000*0.6 = 1200 stays 1200 and
            // 333.4 becomes 333.
            neww = Math.round(deviceR.width());
            newh = Math.round(deviceR.height());

            bitmap = Bitmap.createBitmap(neww, newh, source.getConfig());

            if (transformed) {
                bitmap.eraseColor(0);
            }
            // Setting the bitmap resets the canvas' matrix, so it comes before the transformation.
            canvas.setBitmap(bitmap);

            canvas.translate(-deviceR.left, -deviceR.top);
            canvas.concat(m);

            paint = new Paint();
            paint.setFilterBitmap(filter);
            // Anti-aliasing is used only for non-rectangular results, to smooth the edges of the
            // rotated or skewed outline.
            if (!m.rectStaysRect()) {
                paint.setAntiAlias(true);
            }
        } else {
            // A plain crop at the source's config, drawn without a paint, so no filtering is
            // applied.
            bitmap = Bitmap.createBitmap(neww, newh, source.getConfig());
            canvas.setBitmap(bitmap);
            paint = null; // not needed
        }

        // The copy keeps the source's density, so density-scaled drawing treats both the same.
        bitmap.setDensity(source.getDensity());
        // Draws the srcR crop into dstR under whatever canvas transform was set up above.
        canvas.drawBitmap(source, srcR, dstR, paint);

        return bitmap;
    }

    /**
     * Maps the EXIF orientation to 0, 90, 180 or 270 degrees for use as a matrix rotation.
     * Mirrored, undefined or missing orientations give 0, and any exception while reading is
     * logged and also gives 0.
     */
    public int getEXIFRotationAngle(String fname) {
        int angle = 0;
        try {

            int orientation = APIAbstractionLayer.getAPI().getExifInterface(fname)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (Exception e) {
            Log.w(getClass(), "failed to load exif from ", fname);
        }

        return angle;
    }

    /**
     * The stream methods below hold the whole image in memory instead of streaming it.
     */
    public boolean isFileStreamingSupported() {
        return false;
    }

    /**
     * Writes a RAW file that loadRAWFile can read back.
     */
    public void streamDecodeFile(String srcFile, String dstRAWFile, Options opts)
            throws IOException,
            BitmapDecodeException {

        WDYBitmapBuffer buffer = decodeFile(srcFile, opts);

        encodeFile(dstRAWFile, buffer, CompressFormat.RAW, 100);

        buffer.destroy();

    }

    /**
     * Reads the whole RAW file into a direct buffer in BUFFER mode, not a mapping, before
     * encoding.
     */
    public void streamEncodeFile(String srcRAWFile, String dstFile, CompressFormat compression,
                                 int quality) throws IOException {

        WDYBitmapBuffer buffer = loadRAWFile(srcRAWFile, RAWOption.BUFFER);

        encodeFile(dstFile, buffer, compression, quality);

        buffer.destroy();
    }

    /**
     * Only the bounds are decoded and no pixels are allocated. A file the decoder cannot read
     * leaves the out sizes non-positive, which is reported as BitmapDecodeException. Only inWidth
     * and inHeight are set; the out fields are left for calculateOutSize.
     */
    public void decodeSize(String file, BitmapSize size) throws IOException, BitmapDecodeException {
        BitmapFactory.Options dops = new BitmapFactory.Options();
        dops.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, dops);
        if (dops.outHeight > 0 && dops.outWidth > 0) {
            size.inHeight = dops.outHeight;
            size.inWidth = dops.outWidth;
        } else {
            throw new BitmapDecodeException("cannot decode image size " + file, file);
        }
    }

    /**
     * The file is closed in every mode, since a mapping stays valid for the returned buffer
     * after its channel is closed.
     */
    public WDYBitmapBuffer loadRAWFile(String file, RAWOption opts) throws IOException {

        // Write access is requested only for MMAP_READWRITE, because a READ_WRITE mapping needs a
        // writable channel.
        RandomAccessFile fos = new RandomAccessFile(file,
                opts == RAWOption.MMAP_READWRITE ? "rw" : "r");
        boolean close = true;
        WDYBitmapBuffer bmp;
        try {
            FileChannel channel = fos.getChannel();

            ByteBuffer bb = ByteBuffer.allocate(12);
            // This read leaves the channel at offset 12, where the pixel data starts; rewind lets
            // the header parse from byte 0.
            channel.read(bb);
            bb.rewind();

            RAWHeader header = new RAWHeader();
            header.read(bb);

            int bytesPerPixel = WDYBitmapBuffer.getBytesPerPixel(header.colorspace);
            // Example: 640x480 at 4 bytes per pixel is 1,228,800 bytes of pixel data.
            int size = header.height * bytesPerPixel * header.width;
            int dataOffset = 12;

            ByteBuffer pixels = null;

            switch (opts) {
                case BUFFER:
                    close = true;
                    // The read continues from channel position 12. The mark at 0 and the reset
                    // afterwards return the buffer to position 0, so it is handed over from its
                    // start.
                    pixels = ByteBuffer.allocateDirect(size);
                    pixels.mark();
                    pixels.limit(size);
                    channel.read(pixels);
                    pixels.reset();

                    break;
                case MMAP_READ:
                    close = true;
                    // Maps only the pixel region after the header, so the buffer reads the file
                    // directly.
                    pixels = channel.map(FileChannel.MapMode.READ_ONLY, dataOffset, size);
                    break;
                case MMAP_READWRITE:
                    close = true;
                    // In this mode, writes to the buffer go back to the file.
                    pixels = channel.map(FileChannel.MapMode.READ_WRITE, dataOffset, size);
                    break;
            }

            bmp = WDYBitmapBuffer.createBitmapBuffer(header.width, header.height, header.colorspace, pixels);

        } finally {
            if (close) {
                fos.close();
            }
        }
        return bmp;
    }

    /**
     * Creates or truncates the file and writes a header in the same layout that loadRAWFile reads.
     */
    public void allocateRAWFile(String file, int colorSpace, int width, int height)
            throws IOException {

        FileOutputStream fos = new FileOutputStream(file);
        try {
            FileChannel channel = fos.getChannel();

            ByteBuffer bb = ByteBuffer.allocate(12);

            RAWHeader header = new RAWHeader();
            header.colorspace = colorSpace;
            header.width = width;
            header.height = height;
            header.write(bb);

            // clear sets position 0 and limit 12, so the whole header buffer is written wherever
            // header.write left the position.
            bb.clear();

            channel.write(bb);

            int bytesPerPixel = WDYBitmapBuffer.getBytesPerPixel(header.colorspace);
            int size = header.height * bytesPerPixel * header.width;

            channel.position(size);

        } finally {
            fos.close();
        }
    }

    /**
     * The Android bitmap copied here is recycled at the end in every branch except the grayscale
     * JPEG one, which throws first.
     */
    public void encodeFile(String dstFile, WDYBitmapBuffer buffer, CompressFormat compression,
                           int quality) throws IOException {

        // Whether this bitmap is a copy or the buffer's own storage depends on
        // canShareAndroidBitmap, which is checked again at the end.
        Bitmap bmp = WDYBitmapBuffer.createAndroidBitmap(buffer);

        switch (compression) {
            case PNG:

                FileOutputStream pngOut = new FileOutputStream(dstFile);
                try {
                    // PNG is lossless, and Bitmap.compress ignores quality for it.
                    bmp.compress(Bitmap.CompressFormat.PNG, quality, pngOut);
                } finally {
                    pngOut.close();
                }

                break;
            case JPEG_JCS_GRAYSCALE:
                // Grayscale JPEG is rejected with an unchecked exception before any file is
                // opened.
                throw new RuntimeException("grayscale not supported");
            case JPEG_JCS_RGB:

                FileOutputStream jpegOut = new FileOutputStream(dstFile);
                try {
                    bmp.compress(Bitmap.CompressFormat.JPEG, quality, jpegOut);
                } finally {
                    jpegOut.close();
                }
                break;
            case RAW:

                FileOutputStream fos = new FileOutputStream(dstFile);
                try {
                    FileChannel channel = fos.getChannel();

                    // Writes the same 12-byte header and raw pixel layout that loadRAWFile
                    // expects.
                    ByteBuffer bb = ByteBuffer.allocate(12);

                    RAWHeader header = new RAWHeader();
                    header.colorspace = buffer.getColorSpace();
                    header.width = buffer.getWidth();
                    header.height = buffer.getHeight();
                    header.write(bb);

                    bb.clear();

                    channel.write(bb);

                    // Pixels stay locked only while the channel writes them, and are unlocked even
                    // if the write fails.
                    buffer.lockPixels();
                    try {
                        channel.write(buffer.getPixels());
                    } finally {
                        buffer.unlockPixels();
                    }
                } finally {
                    fos.close();
                }

                break;
        }

        // A shared bitmap is the buffer's own storage and stays with it.
        if (!WDYBitmapBuffer.canShareAndroidBitmap(buffer)) {
            bmp.recycle();
        }

    }
}
