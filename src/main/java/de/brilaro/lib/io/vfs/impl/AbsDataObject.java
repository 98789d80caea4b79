/*
 * Keeps a data object's file system, uri, name and container flag, all fixed at construction, and
 * answers parent and children queries by asking its AbsDataFileSystem on every call, so nothing is
 * cached. Equality and hash rest only on the uri, so two objects wrapped from one uri are equal
 * whatever their names or subclasses. Observers sit in a copy-on-write list, so they may be
 * registered or unregistered while the list is being iterated.
 */
package de.brilaro.lib.io.vfs.impl;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.io.vfs.FileSystemException;
import de.brilaro.lib.io.vfs.VFSURI;
import de.brilaro.lib.io.vfs.VirtualDataObject;
import de.brilaro.lib.io.vfs.VirtualDataObjectObserver;
import de.brilaro.lib.io.vfs.VirtualFileSystem;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A data object identified by its uri; parent and children are looked up through the file
 * system it belongs to. Two objects are equal if their uris are.
 */
public abstract class AbsDataObject implements VirtualDataObject {
	private final AbsDataFileSystem mFileSystem;
	private final VFSURI mURI;
	private final String mName;
	private final boolean mContainer;
	private final CopyOnWriteArrayList<VirtualDataObjectObserver> mObservers = new CopyOnWriteArrayList<VirtualDataObjectObserver>();

	protected AbsDataObject(AbsDataFileSystem fs, VFSURI uri, String name, boolean container) {
		mFileSystem = fs;
		mURI = uri;
		mName = name;
		mContainer = container;
	}

	@Override
	public VirtualFileSystem getFileSystem() {
		return mFileSystem;
	}

	/**
	 * @return the parent, or null for a root
	 */
	@Override
	public VirtualDataObject getParent() throws FileSystemException {
		// Resolves the parent uri first and then wraps it again through the file system on each
		// call.
		VFSURI parent = mFileSystem.getURIParent(mURI);
		return parent == null ? null : mFileSystem.wrap(parent);
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public VFSURI getURI() {
		return mURI;
	}

	@Override
	public CloseableList<VirtualDataObject> getChildren() throws FileSystemException {
		return mFileSystem.getChildren(mURI);
	}

	@Override
	public boolean isContainer() {
		return mContainer;
	}

	@Override
	public void register(VirtualDataObjectObserver obs) {
		// addIfAbsent keeps one entry per observer, so registering twice needs only one
		// unregister.
		mObservers.addIfAbsent(obs);
	}

	@Override
	public void unregister(VirtualDataObjectObserver obs) {
		mObservers.remove(obs);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AbsDataObject && mURI.equals(((AbsDataObject) o).mURI);
	}

	@Override
	public int hashCode() {
		return mURI.hashCode();
	}

	@Override
	public String toString() {
		return mName + " " + mURI;
	}
}
