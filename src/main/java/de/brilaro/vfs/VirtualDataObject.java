package de.brilaro.vfs;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.lib.io.vfs.FileSystemException;

import java.util.List;

/**
 * A file like item of a {@link VirtualFileSystem}, addressed by its {@link #getURI()}. What else it
 * can do (read, write, create children, ...) is asked for with {@link #hasAbstraction(Class)} and
 * handed out by {@link #getAbstraction(Class)}.
 */
public interface VirtualDataObject extends Destroyable {

    /**
     * @return the id of this item among its siblings, "/" for the root
     */
    String getId() throws FileSystemException;

    /**
     * The address of this item; VFSURI equality ignores repeated slashes, so compare items through
     * it.
     */
    VFSURI getURI() throws FileSystemException;

    /**
     * True for items that can hold children; getChildren throws for the others.
     */
    boolean isContainer() throws FileSystemException;

    /**
     * @return the parent item, null for the root
     */
    VirtualDataObject getParent() throws FileSystemException;

    /**
     * @throws FileSystemException if this is no container
     */
    List<VirtualDataObject> getChildren() throws FileSystemException;

    /**
     * @return the child with the given id, or null if there is none
     */
    VirtualDataObject getChild(String id) throws FileSystemException;

    /**
     * Tests for a child without handing it out; getChild gives null in the same case.
     */
    boolean hasChild(String id) throws FileSystemException;

    /**
     * @return the file system this item belongs to
     */
    VirtualFileSystem getContext();

    <E> boolean hasAbstraction(Class<E> clazz);

    /**
     * @throws UnkownAbstractionException if this item does not offer the abstraction
     */
    <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException, FileSystemException;
}
