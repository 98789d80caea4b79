/*
 * Carries one generator run's output: a settable bitmap and a ThumbMetaInfo created in the
 * constructor. Callers compare the bitmap with their source before recycling it.
 */
package de.brilaro.lib.utils.thumbnails;

import de.brilaro.lib.utils.image.ManagedBitmap;

public class GeneratorResult {

    /**
     * may be the same reference as the base image
     */
    private ManagedBitmap _bitmap;
    private ThumbMetaInfo _metaInfo;

    public GeneratorResult() {
        super();
        _metaInfo = new ThumbMetaInfo();
    }

    public ManagedBitmap getBitmap() {
        return _bitmap;
    }

    public void setBitmap(ManagedBitmap bitmap) {
        _bitmap = bitmap;
    }

    public ThumbMetaInfo getMetaInfo() {
        return _metaInfo;
    }

}
