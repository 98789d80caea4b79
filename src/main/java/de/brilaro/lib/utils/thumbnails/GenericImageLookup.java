/*
 * Identifies a thumbnail by source path, last-modified time, image type and transparency; the
 * constructor passes all four to the inherited calculate to set up the parent's state. equals and
 * hashCode combine the parent's result with path, type and transparency, and clone copies every
 * field plus the key, so a clone compares equal to its source.
 */
package de.brilaro.lib.utils.thumbnails;

import de.brilaro.lib.io.nfs.HashCode;

import java.io.File;

public class GenericImageLookup extends HashCode implements Cloneable {

	private int mImageType;
	private boolean mTransparent;
	private String mFname;
	private long mLastMod;

	public GenericImageLookup(File f, int imageType, boolean transparent) {
		// A File is reduced to its absolute path and its lastModified time.
		this(f.getAbsolutePath(), f.lastModified(), imageType, transparent);
	}

	public GenericImageLookup(String fname, long lastmod, int imageType,
			boolean transparent) {
		this();
		mImageType = imageType;
		mFname = fname;
		mTransparent = transparent;
		mLastMod = lastmod;
		calculate(fname, lastmod, imageType, mTransparent);
	}

	/**
	 * Used by clone and as the base of the public constructor; the parent starts from 0 until
	 * calculate runs.
	 */
	private GenericImageLookup() {
		super(0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((mFname == null) ? 0 : mFname.hashCode());
		result = prime * result + mImageType;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false, so the same
		// lookup differing only in transparency hashes differently.
		result = prime * result + (mTransparent ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent's equality is checked first, and a mismatch there makes two lookups with
		// equal fields unequal.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		GenericImageLookup other = (GenericImageLookup) obj;
		if (mFname == null) {
			if (other.mFname != null)
				return false;
		} else if (!mFname.equals(other.mFname))
			return false;
		if (mImageType != other.mImageType)
			return false;
		if (mTransparent != other.mTransparent)
			return false;
		return true;
	}

	@Override
	public GenericImageLookup clone() {
		GenericImageLookup o = new GenericImageLookup();
		o.mFname = mFname;
		o.mTransparent = mTransparent;
		o.mImageType = mImageType;

		o.mKey = mKey.clone();

		o.mLastMod = mLastMod;

		return o;
	}

	public int getImageType() {
		return mImageType;
	}

	public String getFilename() {
		return mFname;
	}

	public boolean hasAlpha() {
		return mTransparent;
	}

	public long getLastMod() {
		return mLastMod;
	}

}
