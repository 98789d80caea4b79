package de.brilaro.core.pool;

/**
 * A KeyedObjectPoolFactory creates {@link KeyedObjectPool keyed object pools}.
 */
public interface KeyedObjectPoolFactory<K, V>
{
  /**
   * Create a {@link KeyedObjectPool keyed object pool}.
   * 
   * @return the newly created {@link KeyedObjectPool pool}.  Never <code>null</code>.
   * @throws IllegalStateException when this factory cannot
   * properly create the requistite object pool.
   */
  public KeyedObjectPool<K, V> createPool() throws IllegalStateException;
}
