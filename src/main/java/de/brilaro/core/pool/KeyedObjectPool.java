package de.brilaro.core.pool;

/**
 * A pool of reusable objects per key; the pooling itself is commons-pool's.
 */
public interface KeyedObjectPool<K, V> extends org.apache.commons.pool.KeyedObjectPool<K, V> {
}
