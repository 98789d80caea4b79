package de.brilaro.vfs;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.lib.io.vfs.FileSystemException;

/**
 * A tree of {@link VirtualDataObject}s under one root. Its {@link #getUID()} is the authority of
 * the {@link VFSURI}s of its items, so an item can be found again with {@link #wrap(VFSURI)}.
 */
public interface VirtualFileSystem extends Destroyable {

    VirtualDataObject getRoot() throws FileSystemException;

    String getUID();

    /**
     * @return the item the uri points to, null for a null uri
     * @throws FileSystemException if the uri does not belong to this file system or its item does
     *             not exist
     */
    VirtualDataObject wrap(VFSURI uri) throws FileSystemException;

    /**
     * A file system offers no abstractions of its own unless it overrides this.
     */
    default <E> boolean hasAbstraction(Class<E> clazz) {
        // Callers are expected to ask hasAbstraction first, since getAbstraction throws for every
        // type unless it is overridden.
        return false;
    }

    /**
     * Override together with hasAbstraction, so every type reported true there is returned here
     * instead of throwing.
     */
    default <E> E getAbstraction(Class<E> clazz) throws UnkownAbstractionException, FileSystemException {
        throw new UnkownAbstractionException(this, clazz);
    }
}
