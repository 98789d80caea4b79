/*
 * Identifies a stored image by a string id plus an integer image type, with equality and hashing
 * over both fields so it can serve as a lookup key. It is written in one of two forms. The stream
 * form is the id in modified UTF-8 followed by the type int. The fixed-size buffer form is a
 * 256-byte id field followed by a 4-byte type. Each record must be read back in the same form and
 * field order it was written in.
 */
package de.brilaro.lib.utils.thumbnails;

import de.brilaro.lib.io.ifs.StructIO;
import de.brilaro.lib.io.ifs.Utils;
import de.brilaro.lib.utils.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class ImageLookup implements Serializable, Cloneable, Externalizable, StructIO {

	private static final long serialVersionUID = -2939866637045131773L;

	
	private String mId = "";
	
	
	private int mImageType;

	public ImageLookup() {
		
	}
	
	public ImageLookup(String id, int imageType) {
		this.mId = id;
		this.mImageType = imageType;
	}

	public String getId()
	{
		return mId;
	}


	public void setId(String mId)
	{
		this.mId = mId;
	}


	public int getImageType()
	{
		return mImageType;
	}


	public void setImageType(int mImageType)
	{
		this.mImageType = mImageType;
	}

	
	
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// A null id hashes as 0, which matches equals treating two null ids as equal.
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
		result = prime * result + mImageType;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageLookup other = (ImageLookup) obj;
		if (mId == null)
		{
			if (other.mId != null)
				return false;
		}
		else if (!mId.equals(other.mId))
			return false;
		if (mImageType != other.mImageType)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ImageLookup [_id=" + mId + ", type=" + mImageType + "]";
	}
	
	
	@Override
	public ImageLookup clone() {
		// Sharing the id reference is fine because String is immutable.
		ImageLookup res = new ImageLookup();
		res.mId = mId;
		res.mImageType = mImageType;
		return res;
	}
	
	@Override
	public void readFromExternal(DataInputStream in) throws IOException
	{
		// The reads mirror writeToExternal's order: the id first, then the type.
		mId = in.readUTF();
		mImageType = in.readInt();
	}

	@Override
	public void writeToExternal(DataOutputStream out) throws IOException
	{
		out.writeUTF(mId);		//max string size 65535 bytes
		out.writeInt(mImageType);
	}

	@Override
	public void readFromBuffer(ByteBuffer in) throws IOException {
		//TODO hmmm, FIX_UTF16 might be better
		in.get(BUFFER);
		// This always consumes exactly 256 bytes for the id, so writeToBuffer must emit an id
		// field of that same width.
		mId = Utils.FIX_UTF8toString(BUFFER);
		mImageType = in.getInt();
	}

	@Override
	public int structSize() {
		return STRUCTSIZE;
	}

	@Override
	public void writeToBuffer(ByteBuffer out) throws IOException {
		byte[] b = Utils.stringToFIX_UTF8(mId);
		out.put(b);
		out.putInt(mImageType);
	}

	
	private static final byte[] BUFFER = new byte[256];
	
	/**
	 * A 256-byte id field plus a 4-byte int type gives 260 bytes per record.
	 */
	public static int STRUCTSIZE = 256 + 4;
	
	
}
