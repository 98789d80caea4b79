package de.brilaro.vfs;

import java.io.File;

/**
 * Thumbnails of an image item that the file system provides itself, so the whole image need not be
 * fetched. maxQSize is the longest side the thumbnail is needed for.
 */
public interface AbstractionThumbnail {
    /**
     * @return true if a thumbnail for maxQSize is on this device already
     */
    boolean hasThumbnailInCache(int maxQSize);

    /**
     * @return the local thumbnail file for maxQSize, fetched first if needed
     */
    File getThumbnailAsFile(int maxQSize);
}
