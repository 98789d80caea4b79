/*
 * Writes a Bitmap as a 12-byte header of width, height and type followed by its raw pixel bytes,
 * the layout StoreBitmapRead expects. A null bitmap writes nothing and does not call prepare.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IWriteContext;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

@Deprecated
public class StoreBitmapWrite implements ICustomTransactionStage<IWriteContext,Void> {
	private Bitmap mData;

	public StoreBitmapWrite(Bitmap null_or_data){
		mData=null_or_data;
	}

	@Override
	public Void process(IWriteContext writeCtx) throws Exception {
		if(mData==null){
			return null;
		}

		IBitmap dmaBmp= WDYBitmapBuffer.createBitmapBuffer(mData);

		ByteBuffer data=dmaBmp.lockData();
		try {
			// Total record size is pixel bytes plus the header; a 65536-byte pixel buffer gives
			// 65548.
			writeCtx.prepare(data.capacity()+3*4);

			KBitmap kb=new KBitmap(mData);

			ByteBuffer targetBuf= ByteBuffer.allocate(3*4);
			IntBuffer ibuf=targetBuf.asIntBuffer();
			ibuf.put(mData.getWidth());
			ibuf.put(mData.getHeight());
			ibuf.put(kb.getType());
			// Keeps the header write starting at its first byte, since the int puts went through a
			// view of this buffer.
			targetBuf.rewind();

			writeCtx.write(0,targetBuf,0,targetBuf.capacity());

			writeCtx.write(targetBuf.capacity(),data,0,data.capacity());
		} finally {
			dmaBmp.unlockData(data);
		}

		return null;
	}
}
