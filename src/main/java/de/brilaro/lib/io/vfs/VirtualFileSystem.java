package de.brilaro.lib.io.vfs;

import de.brilaro.lib.collections.CloseableList;

/**
 * All methods throw the unchecked FileSystemException; returned lists are closeable and should be
 * closed after use.
 */
public interface VirtualFileSystem
{

    /**
     * Returns all possible roots as a list of virtual data object.
     * 
     * @return the roots
     * @throws FileSystemException
     */
    public CloseableList<VirtualDataObject> getRoots() throws FileSystemException;

    /**
     * Wraps the URI into a VDO by interpreting it fitting to the
     * used file system. The returned yet could be an empty place
     * holder, if no actual items identified by this URI exist.
     * 
     * @param uri the URI
     * @throws FileSystemException if any problem occurs
     * @return the corresponding VDO to the given URI
     */
    public VirtualDataObject wrap(VFSURI uri) throws FileSystemException;

    /**
     * Queries all root URIs which can be used in the VFS
     * @throws FileSystemException
     * @return the root URIs
     */
    public CloseableList<VFSURI> getURIRoots() throws FileSystemException;

    /**
     * Lists all children items as pure URIs. It must be noted that
     * the items identified by the returned URIs are not necessarily existant. 
     * @param uri
     * @return the child URIs
     * @throws FileSystemException 
     */
    public CloseableList<VFSURI> getURIChildren(VFSURI uri) throws FileSystemException;

    /**
     * Returns the URI from the parent item.
     * @param uri
     * @return the parent URI
     * @throws FileSystemException
     */
    public VFSURI getURIParent(VFSURI uri) throws FileSystemException;

    /**
     * Closes the file system. After this call, depending on the underlying operating system
     * no sub sequential write operation behavior in any undefined behavior. This operation should
     * be used in cases where a storage device has been removed or similar. In particular null references
     * returned from mark references, internal close flags or similar are indicators. If the operating
     * system does only offer a few system resources (like file handles) it is also recommended to
     * explicitly close immediately after usage.
     * @throws FileSystemException
     */
    public void close() throws FileSystemException;
}
