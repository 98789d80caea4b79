/*
 * Holds a Dimension as a field value; the nested Dimension is an immutable width and height pair,
 * also used by the unrotated size field.
 */
package std.datasource.abstractions.dao;

/**
 * The pixel size as shown, after the rotation of the image is applied.
 */
public class DTPixelRotatedDimension extends ImmutableDataTransfer<DTPixelRotatedDimension.Dimension> {

    public DTPixelRotatedDimension(Dimension value) {
        super(value);
    }

    @Override
    public DTPixelRotatedDimension setValue(Dimension value) {
        return new DTPixelRotatedDimension(value);
    }

    public static final class Dimension {
        private final int mWidth;
        private final int mHeight;

        public Dimension(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only to another Dimension with the same width and height, so 3x4 differs from
            // 4x3.
            return o instanceof Dimension && ((Dimension) o).mWidth == mWidth && ((Dimension) o).mHeight == mHeight;
        }

        @Override
        public int hashCode() {
            // For 3x4 this gives 31 * 3 + 4 = 97; 4x3 gives 127.
            return 31 * mWidth + mHeight;
        }

        @Override
        public String toString() {
            // Renders, for example, 640x480.
            return mWidth + "x" + mHeight;
        }
    }
}
