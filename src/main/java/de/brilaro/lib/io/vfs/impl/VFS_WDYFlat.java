/*
 * Declares a type-6 file system layered over a VFS_MediaStoreImages built from the same Context.
 * canWrap accepts only type 6. With a null parent, getURIChildren assembles root entries for the
 * "all" view and for the camera bucket, and asks the media store for its bucket roots.
 */
package de.brilaro.lib.io.vfs.impl;

import android.content.Context;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.io.vfs.FileSystemException;
import de.brilaro.lib.io.vfs.VFSURI;
import de.brilaro.lib.io.vfs.VirtualDataObject;

import java.util.ArrayList;

public class VFS_WDYFlat extends AbsDataFileSystem {

	private final static String WDY_ALL = "all";
	private final static String MS_PREFIX = "ms";

	private VFS_MediaStoreImages mMediaStore;

	public VFS_WDYFlat(Context context) {
		mMediaStore = new VFS_MediaStoreImages(context);
	}

	@Override
	public VFSURI getURIParent(VFSURI uri) {
		return null;
	}

	@Override
	public CloseableList<VFSURI> getURIChildren(VFSURI parent) {
		if (parent == null) {
			ArrayList<VFSURI> rootEntries = new ArrayList<VFSURI>();
			VFSURI all = new VFSURI(6, WDY_ALL);
			// Combines the "ms" prefix with the camera bucket id, which is derived from the camera
			// folder path's lowercase hash.
			VFSURI cameraRoll = new VFSURI(6, MS_PREFIX, "" + VFS_MediaStoreImages.CAMERA_BUCKET_ID);

			rootEntries.add(all);
			rootEntries.add(cameraRoll);

			mMediaStore.getURIRoots();

			return null;
		}
		return null;
	}

	@Override
	public CloseableList<VirtualDataObject> getRoots() throws FileSystemException {
		return null;
	}

	@Override
	public CloseableList<VirtualDataObject> getChildren(VFSURI parent) {
		return null;
	}

	@Override
	public VirtualDataObject wrap(VFSURI uri) {
		return null;
	}

	@Override
	public boolean canWrap(VFSURI uri) {
		return uri.getType() == 6;
	}

	@Override
	public void close() {
	}

}
