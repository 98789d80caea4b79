package de.brilaro.vfs;

import de.brilaro.lib.io.vfs.FileSystemException;

import java.util.List;

/**
 * This dual implementation/interface splitup has been made since, the {@link VirtualFileSystem} implementations may want to implement their own {@link VirtualDataObject} implementations.
 * That would imply a great amount of boilerplate code for navigation if you have to look at siblings for example. But the upper implementation section provides this.
 * So this abstract class just reuses the {@link VirtualFileSystem}'s {@link de.brilaro.vfs.AbsDataFileSystem#getNavigationByVDO()} implementation. The downside is, that you have to have a single
 * {@link VirtualFileSystem} implementation, which provides a {@link #getURI()} to inflate a {@link VirtualDataObject}.
 * Finally if you don't want the overhead of this reinflating, you have to implement the {@link VirtualDataObject} interface by yourself...
 */
public abstract class AbsDataObject implements VirtualDataObject {
	/**
	 * Set once by destroy(); after that, every accessor except isDestroyed throws
	 * IllegalStateException.
	 */
	private boolean mDestroyed;
	/** the uri associated to this object */
	private final VFSURI mURI;
	/** the cached container flag */
	private final boolean mContainer;
	/** the cached id */
	private final String mId;
	/** the virtual file system */
	private final AbsDataFileSystem mVFS;

	/**
	 * Create a new data object for given id to be part/a container of vfs
	 * and
	 * associated with the given uri. The isContainer parameter is a cache
	 * shortcut to the container semantic of this object.
	 * 
	 * @param vfs
	 *            the data FileSystem owner
	 * @param uri
	 *            the associated uri
	 * @param id
	 *            internal id
	 * @param isContainer
	 *            cache shortcut to container semantic
	 */
	protected AbsDataObject(final AbsDataFileSystem vfs, final VFSURI uri, final String id, final boolean isContainer) {
		// The id and container flag are fixed at construction and never re-read from the backend,
		// so they can go stale.
		mURI = uri;
		mContainer = isContainer;
		mId = id;
		mVFS = vfs;
	}

	@Override
	public List<VirtualDataObject> getChildren() throws FileSystemException {
		assertNotDestroyed();
		// Leaves throw instead of returning an empty list, so callers must check isContainer
		// first.
		if (isContainer() == false) {
			throw new FileSystemException("only containers can have children, but I'm a leaf: " + getId());
		}
		// Navigation goes through the owning file system, so each call rebuilds objects from the
		// URI rather than caching children.
		try {
			return mVFS.getNavigationByVDO().getChildren(this);
		} catch (FileSystemException e) {
			throw e;
		} catch (Exception e) {
			throw new FileSystemException(e);
		}
	}

	@Override
	public void destroy() {
		mDestroyed = true;
	}

	protected void assertNotDestroyed() {
		if (mDestroyed) {
			throw new IllegalStateException("already destroyed");
		}
	}

	public final String getId() {
		assertNotDestroyed();
		return mId;
	}

	public final VFSURI getURI() throws FileSystemException {
		assertNotDestroyed();
		return mURI;
	}

	public final boolean isContainer() throws FileSystemException {
		assertNotDestroyed();
		return mContainer;
	}

	@Override
	public VirtualDataObject getParent() throws FileSystemException {
		assertNotDestroyed();
		try {
			return mVFS.getNavigationByVDO().getParent(this);
		} catch (FileSystemException e) {
			throw e;
		} catch (Exception e) {
			throw new FileSystemException(e);
		}
	}

	public final VirtualFileSystem getContext() {
		assertNotDestroyed();
		return mVFS;
	}

	@Override
	public VirtualDataObject getChild(String id) throws FileSystemException {
		assertNotDestroyed();
		if (isContainer() == false) {
			throw new FileSystemException("only containers can have children, but I'm a leaf: " + getId());
		}
		try {
			return mVFS.getNavigationByVDO().getChild(this, id);
		} catch (FileSystemException e) {
			throw e;
		} catch (Exception e) {
			throw new FileSystemException(e);
		}
	}

	@Override
	public boolean hasChild(String id) throws FileSystemException {
		assertNotDestroyed();
		try {
			return mVFS.getNavigationByVDO().hasChild(this, id);
		} catch (FileSystemException e) {
			throw e;
		} catch (Exception e) {
			throw new FileSystemException(e);
		}
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}

	public abstract <E> boolean hasAbstraction(Class<E> clazz);

	public abstract <E> E getAbstraction(Class<E> clazz);

}
