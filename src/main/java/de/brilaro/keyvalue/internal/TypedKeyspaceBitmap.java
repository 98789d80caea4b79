/*
 * Adapts a keyspace to IBitmap values by overriding three hooks of its base class: a read stage
 * built on the object pool, a write stage that stores a given bitmap, and a copy of a default
 * value. Copies go through the bitmap factory obtained from BitmapFactoryFactory.
 */
package de.brilaro.keyvalue.internal;

import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.graphics.BitmapFactoryFactory;
import de.brilaro.graphics.IBitmap;
import de.brilaro.keyvalue.ICustomTransactionStage;
import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IReadContext;
import de.brilaro.keyvalue.IWriteContext;
import de.brilaro.keyvalue.KBitmap;
import de.brilaro.keyvalue.stages.StoreBitmapRead;
import de.brilaro.keyvalue.stages.StoreBitmapWrite;

public class TypedKeyspaceBitmap<Key extends KBitmap>  extends AbsTypedKeyspace<Key, IBitmap> {

  public TypedKeyspaceBitmap(IKeyspace keyspace) {
    super(keyspace);
  }

  public TypedKeyspaceBitmap(String name, IKeyspace keyspace) {
    super(name, keyspace);
  }

  public TypedKeyspaceBitmap(IKeyspace keyspace, ListeningExecutorService readPool,
      ListeningExecutorService writePool) {
    super(keyspace, readPool, writePool);
  }

  @Override
  protected ICustomTransactionStage<IReadContext, IBitmap> createReadStage(final Key key,
      final KeyedObjectPool<Key, IBitmap> objectPool) {
    // The key is not passed to the read stage; only the pool is, which may be null.
    return new StoreBitmapRead<Key>(objectPool);
  }

  @Override
  protected ICustomTransactionStage<IWriteContext, Void> createWriteStage(final Key key,
      final IBitmap value) {
    return new StoreBitmapWrite(value);
  }

  @Override
  protected IBitmap prepareDefaultValue(final Key key,
      final IBitmap value,
      final KeyedObjectPool<Key, IBitmap> objectPool) throws Throwable {
    // A null value stays null, so neither the pool nor the factory is touched.
    if (value == null) {
      return null;
    }

    // Without a pool the factory's single-argument copy gives the result; with one, a bitmap is
    // borrowed for this key, passed with the value to the two-argument copy, and that borrowed
    // bitmap is returned.
    if (objectPool == null) {
      return BitmapFactoryFactory.getInstance().getBitmapFactory().copy(value);
    } else {
      final IBitmap newBitmap = objectPool.borrowObject(key);
      BitmapFactoryFactory.getInstance().getBitmapFactory().copy(value, newBitmap);
      return newBitmap;
    }
  }

}
