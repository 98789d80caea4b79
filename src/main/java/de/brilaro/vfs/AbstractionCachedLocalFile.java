package de.brilaro.vfs;

import java.io.File;

/**
 * A local copy of a remote item.
 */
public interface AbstractionCachedLocalFile {
    /**
     * @return true if the local copy is there and up to date, so {@link #getFile()} need not fetch
     */
    boolean isLocalFileAvailable();

    /**
     * @return the local copy, fetched first if needed
     */
    File getFile();
}
