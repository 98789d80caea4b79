package de.brilaro.core.pool;

/**
 * A KeyedPoolableObjectFactory is responsible for creating and validating objects to be pooled.  This package
 * and accompanying objects do not maintain any state.
 * <p>
 * A single instance of {@link KeyedPoolableObjectFactory} is typically shared by all instances of
 * {@link KeyedObjectPool} that create objects of type {@link V}.  In practice, the number of pools in use is
 * generally limited to a single pool per implementation of {@link V}. In cases when a subclass of {@link V} is
 * created using this {@link KeyedPoolableObjectFactory}, the type information should be captured in the key of type
 * {@link K}.
 * </p> 
 * <p>
 * Similar to the {@link java.util.Collection} contracts, implementations of 
 * {@link KeyedObjectPool keyed object pools} <strong>must not</strong> use {@link Object#equals(Object) equals} or
 * equivalent to compare objects of type {@link V}.
 * </p>
 * 
 */
public interface KeyedPoolableObjectFactory<K, V>
{
  /**
   * Create a new {@link V poolable object}.
   * 
   * @return {@link V} can be <code>null</code>.
   * @exception Exception when there is a problem creating a new 
   * {@link V poolable object}.
   */
  V makeObject(K key) throws Exception;
  
  /**
   * Destroy an {@link V object}.
   * <p>
   * While this method can just do nothing, you should be aware that the 
   * {@link V object} may be re-used in the future.  You may choose to return the 
   * {@link V object} to the pool, even if it was not appropriately
   * returned in the first place.
   * </p>
   * 
   * @param key the context or identifier for the object being "returned".
   * @param obj {@link V object} being "returned".
   * @exception Exception when there is a problem destroying the 
   * {@link V object}.
   */
  void destroyObject(K key, V obj) throws Exception;
  
  /**
   * Uninitialize an object to be returned to the pool.
   * <p>
   * Invoked on every instance when it is returned to the pool.
   * </p>
   * @param key
   * @param obj the object to be passivated.
   * @throws Exception if there is a problem uninitializing this object.
   */
  void passivateObject(K key, V obj) throws Exception;

  /**
   * Initialize an instance to be returned from the pool.
   * @param key
   * @param obj the instance to be activated.
   * @throws Exception if there is a problem activating <code>obj</code>.
   */
	void activateObject(K key, V obj) throws Exception;

  /**
   * Ensures that the instance is safe to be returned by the pool.  Returns
   * <code>false</code> if <code>obj</code> should be destroyed.
   * @param key
   * @param obj the instance to be validated.
   * @return false if <code>obj</code> may be destroyed, 
   * true otherwise.
   */
  boolean validateObject(K key, V obj );
}
