/*
 * Typed keyspace mapping KBitmap keys to Android Bitmaps, which plugs StoreBitmapRead and
 * StoreBitmapWrite into the AbsTypedKeyspace read and write paths. Default values are never handed
 * out as is: each one is copied either into a fresh bitmap or into a pooled bitmap.
 */
package de.brilaro.android.bitmap.kv;

import android.graphics.Bitmap;

import de.brilaro.android.bitmap.WDYBitmapBuffer;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.internal.AbsTypedKeyspace;

@Deprecated
public class TypedKeyspaceBitmap extends AbsTypedKeyspace<KBitmap,Bitmap> {

	public TypedKeyspaceBitmap(IKeyspace backend, ListeningExecutorService readService, ListeningExecutorService writeService) {
		super(backend, readService, writeService);
	}

	public TypedKeyspaceBitmap(IKeyspace backend) {
		super(backend);
	}

	public TypedKeyspaceBitmap(String srcName, IKeyspace backend) {
		super(srcName, backend);
	}

	@Override
	protected ICustomTransactionStage<IReadContext,Bitmap> createReadStage(KBitmap key, KeyedObjectPool<KBitmap,Bitmap> objectPool) {
		return new StoreBitmapRead(objectPool);
	}

	@Override
	protected ICustomTransactionStage<IWriteContext,Void> createWriteStage(KBitmap key, Bitmap data) {
		return new StoreBitmapWrite(data);
	}

	@Override
	protected Bitmap prepareDefaultValue(KBitmap key, Bitmap defaultData, KeyedObjectPool<KBitmap,Bitmap> objectPool) throws Throwable {
		if (defaultData == null) {
			return null;
		}

		if (objectPool == null) {
			// The mutable copy keeps the same config and lets callers change the result without
			// touching defaultData.
			return defaultData.copy(defaultData.getConfig(), true);
		}

		// copy the default pixels into a pooled bitmap
		Bitmap bmp = objectPool.borrowObject(key);
		WDYBitmapBuffer backBuffer = WDYBitmapBuffer.createBitmapBuffer(defaultData);
		WDYBitmapBuffer dmaBmp = WDYBitmapBuffer.createBitmapBuffer(bmp);
		BitmapFactoryFactory.getInstance().getBitmapFactory().copy(backBuffer, dmaBmp);
		return bmp;
	}
}
