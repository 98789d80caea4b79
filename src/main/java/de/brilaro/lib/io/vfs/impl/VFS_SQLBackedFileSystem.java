/*
 * Declares a file system over a Context that also holds a FileSQLiteHelper, which close() closes
 * when it is set. wrap accepts only types 1, 3 and 4 and throws for any other type. It then parses
 * the URI's string form as an Android Uri and queries that Uri through getMediaStoreImage.
 * getMediaStoreImage and getRealPathFromURI query a content URI through the ContentResolver, read
 * the first row and close the cursor in finally.
 */
package de.brilaro.lib.io.vfs.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.io.vfs.FileSystemException;
import de.brilaro.lib.io.vfs.VFSURI;
import de.brilaro.lib.io.vfs.VirtualDataObject;
import de.brilaro.lib.utils.thumbnails.MediaStoreImageInfo;

public class VFS_SQLBackedFileSystem extends AbsDataFileSystem {

	private Context mContext;

	private FileSQLiteHelper mDb;

	public VFS_SQLBackedFileSystem(Context context) {
		mContext = context;
	}

	@Override
	public VFSURI getURIParent(VFSURI uri) {
		return null;
	}

	@Override
	public CloseableList<VFSURI> getURIChildren(VFSURI parent) {
		return null;
	}

	@Override
	public VirtualDataObject wrap(VFSURI uri) {

		switch (uri.getType()) {
		case 1:

			break;
		case 3:
		case 4: {
			uri.getPath();
			break;
		}
		default:
			throw new FileSystemException("unkown uri type: " + uri.getType());

		}

		// The VFSURI string form is used directly as a content Uri, so it must be a resolvable
		// content URI for the query to return rows.
		Uri resURI = Uri.parse(uri.toString());
		MediaStoreImageInfo mediaStoreImage = getMediaStoreImage(resURI);
		return null;
	}

	@Override
	public boolean canWrap(VFSURI uri) {
		return false;
	}

	@Override
	public void close() {
		if (mDb != null) {
			mDb.close();
		}
	}

	@Override
	public CloseableList<VirtualDataObject> getRoots() {
		return null;
	}

	@Override
	public CloseableList<VFSURI> getURIRoots() throws FileSystemException {
		return null;
	}

	@Override
	public CloseableList<VirtualDataObject> getChildren(VFSURI parent) {
		return null;
	}

	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);
		try {
			cursor.moveToFirst();
			return cursor.getString(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * A null cursor returns null. The column indexes are resolved before the try block, so a
	 * missing column throws with the cursor still open.
	 */
	public MediaStoreImageInfo getMediaStoreImage(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };
		Cursor cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);

		if (cursor == null) {
			return null;
		}

		int idx_id = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
		int idx_title = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
		int idx_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		int idx_size = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);

		try {
			cursor.moveToFirst();
			// Builds the item URI by appending the row's _ID to the external images content URI,
			// for example id 9 gives .../images/media/9, rather than reusing the URI that was
			// queried.
			return new MediaStoreImageInfo(cursor.getInt(idx_id), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + cursor.getInt(idx_id)), cursor.getString(idx_title), cursor.getLong(idx_size), cursor.getString(idx_data));
		} finally {
			cursor.close();
		}
	}

}
