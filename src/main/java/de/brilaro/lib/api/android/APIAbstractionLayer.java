/*
 * Picks an implementation by the running Android SDK level that wraps platform features missing on
 * some levels: scrollbar fading, MediaStore thumbnails, EXIF reading, region decoding and the
 * external files folder. getAPI returns a new instance on every call. Each implementation for a
 * higher level extends a lower one and overrides only what changes. Where a level lacks a feature,
 * the call does nothing or returns null, so callers have to handle null thumbnails and decoders.
 * Every level reads EXIF data through LeakFreeExifInterface, which uses the metadata-extractor
 * library and supports only the orientation tag.
 */
package de.brilaro.lib.api.android;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifThumbnailDirectory;

import de.brilaro.lib.utils.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public class APIAbstractionLayer {

    /**
     * Both constants name level 10; getAPI compares against SDK_10_FROYO_234.
     */
    public static final int SDK_10_FROYO_234 = 10;
    public static final int SDK_10_FROYO_233 = 10;

    public static final int SDK_15_ICECREAMSANDWITCH_403 = 15;
    public static final int SDK_14_ICECREAMSANDWITCH_40 = 14;
    public static final int SDK_13_HONEYCOMB_32 = 13;
    public static final int SDK_12_HONEYCOMB_31 = 12;
    public static final int SDK_11_HONEYCOMB_30 = 11;

    public static final int SDK_8_FROYO_22 = 8;
    public static final int SDK_7_ECLAIR_21 = 7;
    public static final int SDK_6_ECLAIR_201 = 6;
    public static final int SDK_5_ECLAIR_20 = 5;
    public static final int SDK_4_DONUT_16 = 4;

    /**
     * Level-independent entry point returned by getAPI; each method stands in for a platform call
     * that some levels lack.
     */
    public static interface APIAbstraction {
        public static final String DIRECTORY_DOWNLOADS = "downloads";
        public static final String DIRECTORY_CACHE = "cache";

        ScrollView getScrollView(android.widget.ScrollView scrollView);

        HorizontalScrollView getHorizontalScrollView(android.widget.HorizontalScrollView scrollView);

        Thumbnails getMediaStore_Images_Thumbnails();

        ExifInterface getExifInterface(String fname) throws Exception;

        ExifInterface getExifInterface(InputStream fname) throws Exception;

        BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor fd, boolean isShareable) throws IOException;

        File getExternalFilesDir(Context ctx, String type);

    }

    /**
     * Wraps the platform region decoder, which only the level 11 implementation returns;
     * decodeRegion and recycle forward to it.
     */
    public static interface BitmapRegionDecoder {
        Bitmap decodeRegion(Rect rect, Options options);

        void recycle();
    }

    public static interface HorizontalScrollView {
        void setScrollbarFadingEnabled(boolean b);

    }

    public static interface ScrollView {
        void setScrollbarFadingEnabled(boolean fadeScrollbars);
    }

    public static interface Thumbnails {

        Bitmap getThumbnail(ContentResolver cr, long origId, int kind, Options options);

    }

    public static interface ExifInterface {
        public static final String TAG_ORIENTATION = "Orientation";
        int ORIENTATION_UNDEFINED = 0;
        /**
         * These follow the EXIF orientation tag, with 0 for a missing value: 3, 6 and 8 are pure
         * rotations, while 2, 4, 5 and 7 involve a mirror.
         */
        int ORIENTATION_NORMAL = 1;
        int ORIENTATION_FLIP_HORIZONTAL = 2;
        int ORIENTATION_ROTATE_180 = 3;
        int ORIENTATION_FLIP_VERTICAL = 4;
        int ORIENTATION_TRANSPOSE = 5;
        int ORIENTATION_ROTATE_90 = 6;
        int ORIENTATION_TRANSVERSE = 7;
        int ORIENTATION_ROTATE_270 = 8;

        byte[] getThumbnail();

        String getAttribute(String tag);

        int getAttributeInt(String tag, int def);
    }

    /**
     * ExifInterface implementation reading the JPEG metadata with the
     * metadata-extractor library.
     */
    private static class LeakFreeExifInterface implements ExifInterface {
        /**
         * Metadata read once in a constructor and queried by each getter.
         */
        private Metadata data;

        public LeakFreeExifInterface(String fname) throws Exception {
            super();

            // The check ignores case, so ".JPG" passes; any other name is rejected before the file
            // is read.
            String s = fname.toLowerCase();
            if (!s.endsWith(".jpg") && !s.endsWith(".jpeg")) {
                throw new RuntimeException("not a jpg: " + fname);
            }

            // Any read failure, such as a missing file, is rethrown as a RuntimeException that
            // keeps the cause.
            try {
                data = JpegMetadataReader.readMetadata(new File(fname));
            } catch (Exception e) {
                throw new RuntimeException("unable to load jpeg metadata from " + fname, e);
            }

        }

        public LeakFreeExifInterface(InputStream fname) throws Exception {
            super();

            try {
                data = JpegMetadataReader.readMetadata(fname);
            } catch (Exception e) {
                // Without a file name, the message holds the stream's toString.
                throw new RuntimeException("unable to load jpeg metadata from " + fname, e);
            }

        }

        @Override
        public byte[] getThumbnail() {
            byte[] ret = null;
            if (data != null) {
                // Returns null when there is no metadata or no thumbnail directory.
                ExifThumbnailDirectory exifDirectory = data.getDirectory(ExifThumbnailDirectory.class);
                if (exifDirectory != null) {
                    ret = exifDirectory.getThumbnailData();
                }
            }
            return ret;
        }

        @Override
        public String getAttribute(String tag) {

            String ret = null;
            if (data != null) {

                // Both helpers throw for any tag other than Orientation, so an unsupported tag
                // throws here unless data is null.
                Directory directory = data.getDirectory(getNeededDirectory(tag));
                if (directory != null) {

                    ret = directory.getString(convertAndroidToMetadataExifTag(tag));
                }

            }

            return ret;
        }

        private <T extends Directory> Class<T> getNeededDirectory(String tag) {
            if (tag.equals(TAG_ORIENTATION)) {
                // The unchecked cast gives the IFD0 directory class the caller's type T, so
                // getDirectory accepts it.
                @SuppressWarnings("unchecked")
                Class<T> class1 = (Class<T>) ExifIFD0Directory.class;
                return class1;
            } else {
                throw new RuntimeException(tag + " is not currently supported, please change this method");
            }

        }

        private int convertAndroidToMetadataExifTag(String tag) {
            // Maps the Android-style tag name to metadata-extractor's numeric tag id.
            if (tag.equals(TAG_ORIENTATION)) {
                return ExifIFD0Directory.TAG_ORIENTATION;
            } else {
                throw new RuntimeException(tag + " is not currently supported, please change this method");
            }

        }

        @Override
        public int getAttributeInt(String tag, int def) {
            int ret = def;
            // Every exception is caught and logged, so def comes back for a missing value,
            // non-numeric text or an unsupported tag. For example, an orientation stored as "6"
            // returns 6.
            try {
                String s = getAttribute(tag);

                if (s != null) {
                    ret = Integer.parseInt(s);
                }
            } catch (Exception e) {
                Log.e(getClass(), e, "can't parse exif int attribute");
            }
            return ret;
        }

    }

    /**
     * Level 4 implementation: scrollbar fading calls do nothing, thumbnails and region decoders
     * are null, and the external folder path is built by hand.
     */
    private static class APIAbstractionImpl4 implements APIAbstraction {

        @Override
        public ScrollView getScrollView(final android.widget.ScrollView scrollView) {
            return new ScrollView() {

                @Override
                public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
                    //no op in prior API
                }
            };
        }

        @Override
        public HorizontalScrollView getHorizontalScrollView(final android.widget.HorizontalScrollView scrollView) {
            return new HorizontalScrollView() {

                @Override
                public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
                    //no op in prior API

                }
            };
        }

        @Override
        public Thumbnails getMediaStore_Images_Thumbnails() {
            return new Thumbnails() {

                @Override
                public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, Options options) {
                    return null;
                }
            };
        }

        @Override
        public ExifInterface getExifInterface(String fname) throws Exception {
            return new LeakFreeExifInterface(fname);
        }

        @Override
        public File getExternalFilesDir(Context ctx, String type) {
            return getExternalWrap(ctx, type);

        }

        /**
         * Builds external storage/Android/data/<package>/<type> and tries to create it. type must
         * not be null, since new File with a null child throws NullPointerException.
         */
        protected static File getExternalWrap(Context ctx, String type) {
            File f = Environment.getExternalStorageDirectory();
            String n = ctx.getPackageName();
            File fbase = new File(f, "Android/data");
            File pbase = new File(fbase, n);

            File tbase = new File(pbase, type);
            if (!tbase.exists()) {
                tbase.mkdirs();
            }

            // Checked again because mkdirs only reports failure through its return value; the path
            // is returned even if the folder could not be created.
            if (!tbase.exists()) {
                Log.w(APIAbstractionImpl4.class, "can't create ExternalfilesDir " + tbase);
            }
            return tbase;

        }

        @Override
        public BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor fd, boolean isShareable) {
            return null;
        }

        @Override
        public ExifInterface getExifInterface(InputStream fname) throws Exception {
            return new LeakFreeExifInterface(fname);
        }

    }

    /**
     * Levels 5 to 7: scrollbar fading and thumbnails forward to the platform, the external folder
     * is still built by hand, and there is no region decoder.
     */
    private static class APIAbstractionImpl5 implements APIAbstraction {

        @Override
        public ScrollView getScrollView(final android.widget.ScrollView scrollView) {
            return new ScrollView() {

                @Override
                public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
                    scrollView.setScrollbarFadingEnabled(fadeScrollbars);
                }
            };
        }

        @Override
        public HorizontalScrollView getHorizontalScrollView(final android.widget.HorizontalScrollView scrollView) {
            return new HorizontalScrollView() {

                @Override
                public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
                    scrollView.setScrollbarFadingEnabled(fadeScrollbars);
                }
            };
        }

        @Override
        public Thumbnails getMediaStore_Images_Thumbnails() {
            return new Thumbnails() {
                @Override
                public Bitmap getThumbnail(ContentResolver cr, long origId, int kind, Options options) {
                     return MediaStore.Images.Thumbnails.getThumbnail(cr, origId, kind, options);
                }
            };
        }

        @Override
        public ExifInterface getExifInterface(String fname) throws Exception {
            return new LeakFreeExifInterface(fname);
        }

        @Override
        public File getExternalFilesDir(Context ctx, String type) {
            // Reuses the hand-built path from the level 4 implementation.
            return APIAbstractionImpl4.getExternalWrap(ctx, type);
        }

        @Override
        public BitmapRegionDecoder getBitmapRegionDecoder(FileDescriptor fd, boolean isShareable) throws IOException {
            return null;
        }

        @Override
        public ExifInterface getExifInterface(InputStream fname) throws Exception {
            return new LeakFreeExifInterface(fname);
        }
    }

    /**
     * Levels from 8 use Context.getExternalFilesDir with null, so type is ignored and the app's
     * base external files folder is returned.
     */
    private static class APIAbstractionImpl8 extends APIAbstractionImpl5 {
        @Override
        public File getExternalFilesDir(Context ctx, String type) {
            return ctx.getExternalFilesDir(null);
        }
    }

    /**
     * Adds the platform region decoder on top of the level 8 behavior.
     */
    private static class APIAbstractionImpl11 extends APIAbstractionImpl8 {
        @Override
        public BitmapRegionDecoder getBitmapRegionDecoder(final FileDescriptor fd, boolean isShareable) throws IOException {
            return new BitmapRegionDecoder() {

                // The decoder is created along with the wrapper, so an IOException from
                // newInstance surfaces from getBitmapRegionDecoder.
                private android.graphics.BitmapRegionDecoder brd =
                        android.graphics.BitmapRegionDecoder.newInstance(fd, isShareable);

                @Override
                public Bitmap decodeRegion(Rect rect, Options options) {
                    return brd.decodeRegion(rect, options);
                }

                @Override
                public void recycle() {
                    brd.recycle();
                }
            };
        }
    }

    /**
     * Read once when the class loads.
     */
    static public final int SDK_CURRENT = android.os.Build.VERSION.SDK_INT;

    static public APIAbstraction getAPI() {
        // Nothing is cached; each call builds a fresh implementation.
        APIAbstraction abstraction = null;
        // Levels 8 to 10 and anything above 11 take the default; 8 and 9 get the SDK 8 implementation, the rest the SDK 11 one.
        switch (SDK_CURRENT) {
            case SDK_5_ECLAIR_20:
            case SDK_6_ECLAIR_201:
            case SDK_7_ECLAIR_21:
                abstraction = new APIAbstractionImpl5();
                break;

            case SDK_4_DONUT_16:
                abstraction = new APIAbstractionImpl4();
                break;

            case SDK_11_HONEYCOMB_30:
                abstraction = new APIAbstractionImpl11();
                break;
            default:
                // Levels below 4 also reach this branch and get the SDK 8 implementation; level 10
                // satisfies 10 >= 10 and gets the SDK 11 implementation, with its region decoder.
                abstraction = SDK_CURRENT >= SDK_10_FROYO_234 ? new APIAbstractionImpl11() : new APIAbstractionImpl8();
                break;
        }

        return abstraction;
    }

}
