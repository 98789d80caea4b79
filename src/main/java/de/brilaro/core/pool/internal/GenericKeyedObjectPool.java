package de.brilaro.core.pool.internal;

import de.brilaro.core.pool.KeyedObjectPool;
import de.brilaro.core.pool.KeyedPoolableObjectFactory;

/**
 * commons-pool's configurable keyed pool, creating its objects with a {@link KeyedPoolableObjectFactory}.
 */
public class GenericKeyedObjectPool<K, V> extends org.apache.commons.pool.impl.GenericKeyedObjectPool<K, V> implements
		KeyedObjectPool<K, V> {

	/**
	 * The arguments after the factory are those of commons-pool's GenericKeyedObjectPool.
	 */
	public GenericKeyedObjectPool(KeyedPoolableObjectFactory<K, V> factory, int maxActive, byte whenExhaustedAction,
			long maxWait, int maxIdle, int maxTotal, int minIdle, boolean testOnBorrow, boolean testOnReturn,
			long timeBetweenEvictionRunsMillis, int numTestsPerEvictionRun, long minEvictableIdleTimeMillis,
			boolean testWhileIdle, boolean lifo) {
		super(adapt(factory), maxActive, whenExhaustedAction, maxWait, maxIdle, maxTotal, minIdle, testOnBorrow,
				testOnReturn, timeBetweenEvictionRunsMillis, numTestsPerEvictionRun, minEvictableIdleTimeMillis,
				testWhileIdle, lifo);
	}

	private static <K, V> org.apache.commons.pool.KeyedPoolableObjectFactory<K, V> adapt(
			final KeyedPoolableObjectFactory<K, V> factory) {
		return new org.apache.commons.pool.KeyedPoolableObjectFactory<K, V>() {
			@Override
			public V makeObject(K key) throws Exception {
				return factory.makeObject(key);
			}

			@Override
			public void destroyObject(K key, V obj) throws Exception {
				factory.destroyObject(key, obj);
			}

			@Override
			public boolean validateObject(K key, V obj) {
				return factory.validateObject(key, obj);
			}

			@Override
			public void activateObject(K key, V obj) throws Exception {
				factory.activateObject(key, obj);
			}

			@Override
			public void passivateObject(K key, V obj) throws Exception {
				factory.passivateObject(key, obj);
			}
		};
	}
}
