package de.brilaro.vfs;

import de.brilaro.lib.io.vfs.FileSystemException;

/**
 * Creates children in a container.
 */
public interface OperationCreate {
    /**
     * @param container true for a new container, false for a new leaf
     * @return the new child
     */
    VirtualDataObject createChild(String id, boolean container) throws FileSystemException;
}
