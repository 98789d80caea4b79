package std.datasource.abstractions.dao;

/**
 * The pixel size as stored, before the rotation of the image is applied.
 */
public class DTPixelUnrotatedDimension extends ImmutableDataTransfer<DTPixelRotatedDimension.Dimension> {

    /**
     * Reuses the rotated Dimension type; only the field class tells stored sizes from shown ones.
     */
    public DTPixelUnrotatedDimension(DTPixelRotatedDimension.Dimension value) {
        super(value);
    }

    @Override
    public DTPixelUnrotatedDimension setValue(DTPixelRotatedDimension.Dimension value) {
        return new DTPixelUnrotatedDimension(value);
    }
}
