package de.brilaro.lib.io.vfs.impl;

/**
 * A bucket (folder) of the media store and the number of images in it.
 */
public class MediaStoreBucket {
	/**
	 * Same string form as MediaStoreImage.bucketId.
	 */
	public String id;
	public String displayName;
	public int entries;
}
