package de.brilaro.vfs;

import de.brilaro.core.graphics.Dimension;

/**
 * The size of an image item, known without decoding it.
 */
public interface OperationImageSize {
    /**
     * @return the size as stored
     */
    Dimension getImageSize();

    /**
     * @return the size as shown, with the image's orientation applied
     */
    Dimension getImageSizeRotated();
}
