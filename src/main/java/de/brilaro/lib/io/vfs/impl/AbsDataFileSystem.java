package de.brilaro.lib.io.vfs.impl;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.io.vfs.FileSystemException;
import de.brilaro.lib.io.vfs.VFSURI;
import de.brilaro.lib.io.vfs.VirtualDataObject;
import de.brilaro.lib.io.vfs.VirtualFileSystem;

/**
 * Base of the file systems whose data objects ({@link AbsDataObject}) navigate through the uri
 * methods of their file system.
 */
public abstract class AbsDataFileSystem implements VirtualFileSystem {

	/**
	 * @param parent
	 *            the container, or null for the roots
	 */
	public abstract CloseableList<VirtualDataObject> getChildren(VFSURI parent) throws FileSystemException;

	/**
	 * @return true if {@link #wrap(VFSURI)} accepts the uri
	 */
	public abstract boolean canWrap(VFSURI uri);

	/**
	 * The roots are the children of the null uri.
	 */
	@Override
	public CloseableList<VFSURI> getURIRoots() throws FileSystemException {
		// getURIChildren must accept a null parent; an implementation that rejects null also
		// breaks getURIRoots.
		return getURIChildren(null);
	}
}
