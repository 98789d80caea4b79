/*
 * Adds Android Bitmap put and get to a direct typed keyspace by handing store stages to putX and
 * getX.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.keyspaces.TypedKeyspaceDirect;

@Deprecated
public class TypedKeyspaceDirectAndroid extends TypedKeyspaceDirect {
	public TypedKeyspaceDirectAndroid(IKeyspace backend) {
		super(backend);
	}

	public void putBitmapAndroid(IKey key, Bitmap data) {
		putX(key,new StoreBitmapWrite(data));
	}

	/**
	 * A null objectPool makes the read stage allocate a new bitmap instead of borrowing one.
	 */
	public Bitmap getBitmapAndroid(IKey key, Bitmap default_or_null, KeyedObjectPool<KBitmap,Bitmap> objectPool) {
		return getX(key,default_or_null,new StoreBitmapRead(objectPool));
	}
}
