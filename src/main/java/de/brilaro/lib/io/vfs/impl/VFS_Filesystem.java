/*
 * Maps java.io.File onto the virtual file system: every uri it makes has type 3 and a file's
 * absolute path. Children are first listed as uris and then wrapped one by one into
 * VirtualDataObject_File objects, while the null parent stands for the file system roots.
 */
package de.brilaro.lib.io.vfs.impl;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.collections.LambdaArrayList;
import de.brilaro.lib.io.vfs.FileSystemException;
import de.brilaro.lib.io.vfs.VFSURI;
import de.brilaro.lib.io.vfs.VirtualDataObject;

import java.io.File;

/**
 * The local file system: uris of type 3 whose path is the absolute path of a file or directory.
 */
public class VFS_Filesystem extends AbsDataFileSystem {
	public static final int TYPE_FILE = 3;

	@Override
	public CloseableList<VFSURI> getURIChildren(VFSURI parent) {
		// listFiles returns null for a path that is not a readable directory, so such a parent
		// yields an empty list.
		File[] files = parent == null ? File.listRoots() : new File(parent.getPath()).listFiles();
		LambdaArrayList<VFSURI> res = new LambdaArrayList<VFSURI>();
		if (files != null) {
			for (File f : files) {
				res.add(new VFSURI(TYPE_FILE, f.getAbsolutePath()));
			}
		}
		return res;
	}

	@Override
	public VFSURI getURIParent(VFSURI uri) {
		// getParentFile of a root is null, so a root uri has no parent and its object's getParent
		// returns null.
		File parent = new File(uri.getPath()).getParentFile();
		return parent == null ? null : new VFSURI(TYPE_FILE, parent.getAbsolutePath());
	}

	@Override
	public VirtualDataObject wrap(VFSURI uri) {
		if (!canWrap(uri)) {
			throw new FileSystemException("URI is of unsupported type: " + uri);
		}
		File f = new File(uri.getPath());
		// A root such as "/" has an empty name, so its path is used as the name instead.
		String name = f.getName().length() == 0 ? f.getPath() : f.getName();
		return new VirtualDataObject_File(this, uri, f, name, f.isDirectory());
	}

	@Override
	public boolean canWrap(VFSURI uri) {
		return uri.getType() == TYPE_FILE;
	}

	@Override
	public CloseableList<VirtualDataObject> getRoots() {
		// Lists the objects for File.listRoots, the same roots that getURIRoots gives as uris.
		return getChildren(null);
	}

	@Override
	public CloseableList<VirtualDataObject> getChildren(VFSURI parent) {
		LambdaArrayList<VirtualDataObject> res = new LambdaArrayList<VirtualDataObject>();
		for (VFSURI uri : getURIChildren(parent)) {
			res.add(wrap(uri));
		}
		return res;
	}

	@Override
	public void close() {
	}
}
