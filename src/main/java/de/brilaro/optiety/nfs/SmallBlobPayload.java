package de.brilaro.optiety.nfs;

public class SmallBlobPayload {
	public byte[] blob;
	/**
	 * Amount of valid bytes within blob (meaning a[validBytesCount]..a[length-1] is freespace).
	 * A value of -1 indicates that blob.length is the amount of valid bytes.
	 */
	public int     validBytesCount = -1;
}
