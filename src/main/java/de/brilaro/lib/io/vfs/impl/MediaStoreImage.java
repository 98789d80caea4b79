/*
 * Plain holder of one media store image row as public fields, without logic; ids, dates and size
 * are longs, flags and orientation ints.
 */
package de.brilaro.lib.io.vfs.impl;

/**
 * The columns of one image row of the media store.
 */
public class MediaStoreImage {
	public long id;
	public String data;
	public long dateAdded;
	public long dateModified;
	public long dateTaken;
	public String description;
	public String displayName;
	public int isPrivate;
	public double latitude;
	public double longitude;
	public String mimeType;
	public int miniThumbMagic;
	public int orientation;
	public long size;
	public String title;
	public String bucketDisplayName;
	public String bucketId;
	public String picasaId;
}
