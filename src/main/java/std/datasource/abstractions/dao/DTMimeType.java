package std.datasource.abstractions.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Collections;
import std.Predicate;

public class DTMimeType extends ImmutableDataTransfer<DTMimeType.MimeType> implements FieldEnum<DTMimeType.MimeType> {
    private static final String[] EXT_VID = new String[]{
          /* Third Generation Partnership Project */".3gp",
          /* Microsoft ASF & Windows Media*/".asf", ".wma", ".wmv",
           /* MPEG-4 */".mp4", ".m4v",
           /* MPEG-1 */".mpeg", ".mpg",
           /* MPEG-2 */".m2p", ".ps", ".ts", ".m2ts",
           /*Matroska*/".mkv", ".mk3d", ".mka", ".mks",
            /*Apple QuickTime Movie*/     ".mov", ".qt",
            /*Ogg Video*/ ".ogg",
            /*WebM*/ ".webm"
    };
    private static final String[] EXT_IMG = new String[]{".jpg", ".jpeg", ".png", ".bmp", ".gif", ".webp", ".ico", ".wbmp", ".pkm"};
    /**
     * Image extensions come first, so a guess over VImage matches the same entries as Image before
     * Video.
     */
    private static final String[] EXT_VIMG = Collections.concate(EXT_IMG, EXT_VID);

    public DTMimeType(MimeType value) {
        super(value);
    }

    @Override
    public DTMimeType setValue(MimeType value) {
        return new DTMimeType(value);
    }

    public enum MimeType {
        Image("image/*", EXT_IMG),
        Text("text/*", ".txt", ".xml", ".htm", ".html", ".rtf"),
        Video("video/*", EXT_VID),
        Audio("audio/*", ".wav", ".m4a", ".mp3"),
        /**
         * The literal ".*" only matches paths ending in those two characters; unmatched paths
         * still fall back to this type in guess.
         */
        ApplicationOctectStream("application/octet-stream", ".*"),
        // superset of the Image and Video extensions
        VImage("application/vimage", EXT_VIMG),
        ImageJpeg("image/jpeg", ".jpg", ".jpeg", ".jpe");

        /**
         * Cached so guess does not clone the values array on every call.
         */
        private static final MimeType[] VALUES = values();

        private final String[] mExt;
        private final String mMime;

        MimeType(String mime, String... ext) {
            mMime = mime;
            mExt = ext;
        }

        /**
         * Merges two mime types:
         * <br> - equal types result in that type
         * <br> - Image and Video (in any order) result in VImage
         * <br> - VImage and Image or Video (in any order) result in VImage
         * <br> - any other combination results in null
         * combining something with null always results in the side, which is not null e.g. null and something results in something, so null is like a neutral element.
         * If both are null the result is null.
         */
        @Nullable
        public static MimeType merge(@Nullable MimeType a, @Nullable MimeType b) {
            if (a == null) {
                return b;
            }

            if (b == null) {
                return a;
            }

            if (a == b) {
                return a;
            }

            // Only the Image, Video and VImage trio merges into VImage; e.g. Image with ImageJpeg
            // yields null.
            boolean mergesToVImage = (a == Video && b == Image) ||
                    (b == Video && a == Image) ||
                    (a == VImage && (b == Image || b == Video)) ||
                    (b == VImage && (a == Image || a == Video));

            if (mergesToVImage) {
                return VImage;
            }

            return null;
        }

        /**
         * Calculates a weak guess by comparing the extension against special mime type dependent file extensions.
         */
        public static MimeType guess(String path) {
            if (path == null) {
                return ApplicationOctectStream;
            }
            // Lower-casing with a fixed locale keeps ".JPG" matching ".jpg" regardless of the
            // default locale.
            String p = path.toLowerCase(Locale.US);
            // Declaration order decides ties: ".jpg" returns Image, never ImageJpeg or VImage,
            // since Image is checked first.
            for (MimeType mimeType : VALUES) {
                for (String ext : mimeType.mExt) {
                    if (p.endsWith(ext)) {
                        return mimeType;
                    }
                }
            }

            return ApplicationOctectStream;
        }

        /**
         * Tests, if two mime types share at least one file extension.
         */
        @Deprecated
        public static boolean supports(@Nullable MimeType a, @Nullable MimeType b) {
            if (a == null || b == null) {
                return false;
            }
            for (String ext1 : a.mExt) {
                for (String ext2 : b.mExt) {
                    if (ext1.equals(ext2)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public abstract static class Filter implements Predicate<MimeType> {
            public List<MimeType> getFulfillingMimeTypes() {
                ArrayList<MimeType> mTypes = new ArrayList<>();
                for (MimeType o : MimeType.values()) {
                    if (apply(o)) {
                        mTypes.add(o);
                    }
                }
                return mTypes;
            }
            /**
             * Merges all mime types fulfilling this filter into a single one using {@link MimeType#merge(MimeType, MimeType)}.
             */
            public MimeType getMimeType() {
                List<MimeType> elements = getFulfillingMimeTypes();
                // Throws when no type fulfils the filter, since the list is then empty.
                MimeType suggestedMimeType = elements.get(0);
                for (int i = 1; i < elements.size() && suggestedMimeType != null; i++) {
                    // Once a merge yields null the types are incompatible, so the loop stops
                    // and null is returned.
                    suggestedMimeType = MimeType.merge(suggestedMimeType, elements.get(i));
                }
                return suggestedMimeType;
            }

            public static Filter is(final MimeType mt) {
                return new Filter() {
                    @NotNull
                    @Override
                    public Boolean apply(@NotNull MimeType elem) {
                        // A null type makes the filter accept every mime type.
                        return mt == null || mt.equals(elem);
                    }
                };
            }

            public Filter and(final Filter f) {
                // The outer instance is captured explicitly since "this" inside the anonymous
                // class refers to the new filter.
                Filter This = this;
                return new Filter() {
                    @NotNull
                    @Override
                    public Boolean apply(@NotNull MimeType elem) {
                        return This.apply(elem) && f.apply(elem);
                    }
                };
            }

            public Filter or(final Filter f) {
                Filter This = this;
                return new Filter() {
                    @NotNull
                    @Override
                    public Boolean apply(@NotNull MimeType elem) {
                        return This.apply(elem) || f.apply(elem);
                    }
                };
            }

        }
    }
}
