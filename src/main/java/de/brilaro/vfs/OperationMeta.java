package de.brilaro.vfs;

import de.brilaro.lib.io.vfs.FileSystemException;

/**
 * The size and times of an item; times in milliseconds since the epoch.
 */
public interface OperationMeta {
    /**
     * @return the size of the data in bytes
     */
    long getBlobSize() throws FileSystemException;

    /**
     * Milliseconds since the epoch like getLastModified; unlike getBlobSize it throws no checked
     * exception.
     */
    long getCreatedAt();

    long getLastModified();
}
