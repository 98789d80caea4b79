package de.brilaro.lib.io.vfs;

import de.brilaro.lib.collections.CloseableList;

/**
 * A virtual data object represents a file like item found in a {@link VirtualFileSystem}.
 * An item is characterized by its {@link #getURI()}. Although, if the corresponding {@link VirtualFileSystem}
 * is closed, the existance of elements which have an URI don't have. So any operation performed on an item
 * without an URI is likely to throw an exception.
 * 
 */
public interface VirtualDataObject
{

    /**
     * Returns the used file system.
     * 
     * @return the file system
     */
    public VirtualFileSystem getFileSystem();

    /**
     * May return null, if the parent item is a virtual root without an URI.
     * 
     * @return the parent item
     * @throws FileSystemException
     */
    public VirtualDataObject getParent() throws FileSystemException;

    /**
     * Returns the name of this item. This is the last item segment in the URL in some sense.
     *
     * @return the name
     * @throws FileSystemException
     */
    public String getName() throws FileSystemException;

    /**
     * Returns the URI correspond to this item. If this item is a virtual
     * root node, the returned URI is likely to be empty.
     * 
     * @return the URI
     * @throws FileSystemException 
     */
    public VFSURI getURI() throws FileSystemException;

    /**
     * Returns a list of all children, if this is a container.
     * 
     * @return the children or an empty list
     * @throws FileSystemException
     */
    public CloseableList<VirtualDataObject> getChildren() throws FileSystemException;

    /**
     * Returns true if this is a container.
     * 
     * @return true if this is a container, otherwise false
     * @throws FileSystemException
     */
    public boolean isContainer() throws FileSystemException;

    /**
     * Returns true if this VDO has a specific operation.
     * 
     * @param obj the operation type
     * @return true if the operation is available
     */
    public <E> boolean hasOperation(Class<E> obj);

    /**
     * Returns the operation of the given type for this item.
     * 
     * @param type the operation type
     * @return the operation
     */
    public <E> E getOperation(Class<E> type) throws UnkownOperationException;

    /**
     * Observers are called through onContentChanged; every registered observer must be
     * unregistered again or it stays referenced.
     */
    public void register(VirtualDataObjectObserver obs);

    public void unregister(VirtualDataObjectObserver obs);
}
