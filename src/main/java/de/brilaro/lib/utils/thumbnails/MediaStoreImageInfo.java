/*
 * Immutable holder for one image's id, content Uri, title, size and file name, set once by the
 * constructor and read through final getters.
 */
package de.brilaro.lib.utils.thumbnails;

import android.net.Uri;

public class MediaStoreImageInfo {
	private int mId;
	private Uri mUri;
	private String mTitle;
	private long mSize;
	private String mFname;

	public MediaStoreImageInfo(int ID, Uri uri, String title, long size,
			String filename) {
		mId = ID;
		mUri = uri;
		mTitle = title;
		mSize = size;
		mFname = filename;
	}

	public final int getID() {
		return mId;
	}

	public final Uri getURI() {
		return this.mUri;
	}

	public final String getTitle() {
		return this.mTitle;
	}

	public final long getSize() {
		return this.mSize;
	}

	public final String getFilename() {
		return this.mFname;
	}
	
	@Override
	public String toString() {
		// Falls back to Object's default text when no title was given.
		return this.mTitle != null ? this.mTitle : super.toString();
	}
}
