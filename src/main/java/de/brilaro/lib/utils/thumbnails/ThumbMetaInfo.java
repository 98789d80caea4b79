/*
 * Carries per-thumbnail size and rotation data and converts it to and from two binary forms: a
 * DataStream form and a fixed-size ByteBuffer record. Both forms write height before width, then
 * the rotation flag, the angle, and the original height and width. Each reader must consume the
 * fields in exactly that order. set and clone copy all six fields one by one.
 */
package de.brilaro.lib.utils.thumbnails;

import de.brilaro.lib.io.ifs.StructIO;
import de.brilaro.lib.utils.Externalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A data holder for additional information for each bitmap
 * 
 */
public class ThumbMetaInfo implements Externalizable, StructIO {

	public static int STRUCTSIZE = 24; // six 4-byte values in the buffer layout
	public int realWidth;
	public int realHeight;
	public boolean bitmapRotToLeft;
	public float rotationDegree;
	public int originalWidth;
	public int originalHeight;
	
	
	
	@Override
	public void readFromExternal(DataInputStream in) throws IOException
	{
		this.realHeight = in.readInt();
		this.realWidth = in.readInt();
		// In the stream form the flag is a single byte, so a stream record is 21 bytes rather than
		// STRUCTSIZE.
		this.bitmapRotToLeft = in.readBoolean();
		this.rotationDegree = in.readFloat();
		this.originalHeight = in.readInt();
		this.originalWidth = in.readInt();
	}

	@Override
	public void writeToExternal(DataOutputStream out) throws IOException
	{
		out.writeInt(realHeight);
		out.writeInt(realWidth);
		out.writeBoolean(this.bitmapRotToLeft);
		out.writeFloat(this.rotationDegree);
		out.writeInt(this.originalHeight);
		out.writeInt(this.originalWidth);
	}
	
	public void set(ThumbMetaInfo o)
	{
		this.bitmapRotToLeft = o.bitmapRotToLeft;
		this.originalHeight = o.originalHeight;
		this.originalWidth = o.originalWidth;
		this.realHeight = o.realHeight;
		this.realWidth = o.realWidth;
		this.rotationDegree = o.rotationDegree;
	}

	@Override
	public void readFromBuffer(ByteBuffer in) throws IOException {
		this.realHeight = in.getInt();
		this.realWidth = in.getInt();
		// Any nonzero int reads as true; writeToBuffer stores 1 or 0 so every slot is four bytes
		// and the record matches STRUCTSIZE.
		this.bitmapRotToLeft = in.getInt() != 0;
		this.rotationDegree = in.getFloat();
		this.originalHeight = in.getInt();
		this.originalWidth = in.getInt();
	}

	@Override
	public int structSize() {
		// Callers use this to size each slot; it must equal the bytes writeToBuffer puts, 6 × 4 =
		// 24.
		return STRUCTSIZE;
	}

	@Override
	public void writeToBuffer(ByteBuffer out) throws IOException {
		out.putInt(realHeight);
		out.putInt(realWidth);
		out.putInt(bitmapRotToLeft ? 1 : 0);
		out.putFloat(this.rotationDegree);
		out.putInt(this.originalHeight);
		out.putInt(this.originalWidth);
	}

	@Override
	public String toString() {
		return "ThumbMetaInfo [bitmapRotToLeft=" + bitmapRotToLeft
				+ ", originalHeight=" + originalHeight + ", originalWidth="
				+ originalWidth + ", realHeight=" + realHeight + ", realWidth="
				+ realWidth + ", rotationDegree=" + rotationDegree + "]";
	}

	@Override
	public ThumbMetaInfo clone() {
		// Copies the six primitive fields into a new instance without calling super.clone, so the
		// copy shares no state with this object.
		ThumbMetaInfo cp = new ThumbMetaInfo();
		cp.bitmapRotToLeft=this.bitmapRotToLeft;
		cp.originalHeight=this.originalHeight;
		cp.originalWidth=this.originalWidth;
		cp.realHeight=this.realHeight;
		cp.realWidth=this.realWidth;
		cp.rotationDegree=this.rotationDegree;
		return cp;
	}
	
}
