/*
 * Singleton facade over TypedKeyspaceFactory: string, serializable, data and generic IBitmap
 * keyspaces are forwarded to it, and only the Android Bitmap keyspace is built here.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.IKey;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.ITypedKeyspace;
import de.brilaro.keyvalue.TypedKeyspaceFactory;
import de.brilaro.keyvalue.internal.TypedKeyspaceData;

import java.io.Serializable;

@Deprecated
public class TypedKeyspaceFactoryAndroid {
	private static TypedKeyspaceFactoryAndroid sInstance;

	private TypedKeyspaceFactoryAndroid(){}

	/**
	 * Created on first call without locking; the class has no other fields, so any instance
	 * behaves the same.
	 */
	public static TypedKeyspaceFactoryAndroid getInstance(){
		if(sInstance==null){
			sInstance=new TypedKeyspaceFactoryAndroid();
		}
		return sInstance;
	}

	//additional types
	public ITypedKeyspace<de.brilaro.keyvalue.KBitmap,IBitmap> createBitmapKeyspace(IKeyspace backend){
		return TypedKeyspaceFactory.getInstance().createBitmapKeyspace(backend);
	}

	/**
	 * Returns a new keyspace on every call, built with the single-argument constructor, so no read
	 * or write executors are passed.
	 */
	public ITypedKeyspace<KBitmap,Bitmap> createAndroidBitmapKeyspace(IKeyspace backend){
		return new TypedKeyspaceBitmap(backend);
	}

	//standard types
	public ITypedKeyspace<IKey,String> createStringKeyspace(IKeyspace backend){
		return TypedKeyspaceFactory.getInstance().createStringKeyspace(backend);
	}

	public <E extends Serializable> ITypedKeyspace<IKey,E> createSerializableKeyspace(IKeyspace backend){
		return TypedKeyspaceFactory.getInstance().createSerializableKeyspace(backend);
	}

	public TypedKeyspaceData createDataKeyspace(IKeyspace backend){
		return TypedKeyspaceFactory.getInstance().createDataKeyspace(backend);
	}


}
