/*
 * Reads a stored bitmap record made of a 12-byte header of three ints (width, height, type)
 * followed by raw pixel bytes, the layout StoreBitmapWrite produces. The pixels go into a new
 * Bitmap or one borrowed from the pool under a KBitmap key built from the header.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IReadContext;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

@Deprecated
public class StoreBitmapRead implements ICustomTransactionStage<IReadContext,Bitmap> {
	private KeyedObjectPool<KBitmap,Bitmap> mObjectPool;

	public StoreBitmapRead(KeyedObjectPool<KBitmap,Bitmap> objectPool){
		mObjectPool=objectPool;
	}

	@Override
	public Bitmap process(IReadContext readCtx) throws Exception {
		// An empty record yields null rather than a bitmap.
		if(readCtx.getSize()==0){
			return null;
		}


		ByteBuffer buf= ByteBuffer.allocateDirect(3*4);
		readCtx.read(0,buf,0,buf.capacity());
		// Resets the position to 0 so the int view starts at the first header value; both buffers
		// use the default big-endian order, matching the writer.
		buf.rewind();
		IntBuffer ibuf=buf.asIntBuffer();
		int width=ibuf.get();
		int height=ibuf.get();
		int type=ibuf.get();

		KBitmap kb=new KBitmap(width,height,type);

		Bitmap bmp=null;
		if(mObjectPool ==null){
			bmp=Bitmap.createBitmap(width,height,kb.getConfig());
		}else{
			bmp = mObjectPool.borrowObject(kb);
		}

		IBitmap dmaBmp= WDYBitmapBuffer.createBitmapBuffer(bmp);

		ByteBuffer data=dmaBmp.lockData();
		try {
			// Pixel bytes start right after the 12 header bytes and fill the whole locked buffer,
			// so the header's width, height and type decide how many bytes are read.
			readCtx.read(buf.capacity(),data,0,data.capacity());
		} finally {
			dmaBmp.unlockData(data);
		}

		return bmp;
	}
}
