package de.brilaro.core.transaction.memory;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map view on a wrapped map. Between {@link #startTransaction()} and commit or rollback, changes
 * are kept apart and only this view sees them; {@link #commitTransaction()} writes them to the
 * wrapped map in one step, {@link #rollbackTransaction()} drops them. Outside a transaction the view
 * reads and writes the wrapped map directly.
 */
public class TransactionalMapWrapper<K, V> extends AbstractMap<K, V> implements TransactionableMap<K, V> {

	/**
	 * Commit and snapshot lock this map, so others locking it never see a half-applied commit.
	 */
	protected final Map<K, V> wrapped;

	private boolean mActive;
	private boolean mCleared;
	private final Map<K, V> mChanged = new HashMap<K, V>();
	private final Set<Object> mDeleted = new HashSet<Object>();

	public TransactionalMapWrapper(Map<K, V> wrapped) {
		this.wrapped = wrapped;
	}

	@Override
	public synchronized void startTransaction() {
		// A second start drops the running transaction's changes without writing them.
		discard();
		mActive = true;
	}

	@Override
	public synchronized void commitTransaction() {
		if (!mActive) {
			return;
		}
		synchronized (wrapped) {
			// Clear runs before the puts, so values put after clear() in the transaction survive
			// commit.
			if (mCleared) {
				wrapped.clear();
			}
			for (Object key : mDeleted) {
				wrapped.remove(key);
			}
			wrapped.putAll(mChanged);
		}
		discard();
	}

	@Override
	public synchronized void rollbackTransaction() {
		discard();
	}

	private void discard() {
		mActive = false;
		mCleared = false;
		mChanged.clear();
		mDeleted.clear();
	}

	@Override
	public synchronized V get(Object key) {
		if (!mActive) {
			return wrapped.get(key);
		}
		// Pending puts win over clear and deletes; a value put as null reads as null yet counts as
		// present.
		if (mChanged.containsKey(key)) {
			return mChanged.get(key);
		}
		if (mCleared || mDeleted.contains(key)) {
			return null;
		}
		return wrapped.get(key);
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		if (!mActive) {
			return wrapped.containsKey(key);
		}
		return mChanged.containsKey(key) || (!mCleared && !mDeleted.contains(key) && wrapped.containsKey(key));
	}

	@Override
	public synchronized V put(K key, V value) {
		if (!mActive) {
			return wrapped.put(key, value);
		}
		// Taken from this view, so old reflects earlier changes in the same transaction.
		V old = get(key);
		mDeleted.remove(key);
		mChanged.put(key, value);
		return old;
	}

	@Override
	public synchronized V remove(Object key) {
		if (!mActive) {
			return wrapped.remove(key);
		}
		V old = get(key);
		// A key is in at most one of mChanged and mDeleted.
		mChanged.remove(key);
		mDeleted.add(key);
		return old;
	}

	@Override
	public synchronized void clear() {
		if (!mActive) {
			wrapped.clear();
			return;
		}
		mChanged.clear();
		mDeleted.clear();
		mCleared = true;
	}

	/**
	 * In a transaction, a snapshot of what this view sees; outside, the wrapped map's entries.
	 */
	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		if (!mActive) {
			// Outside a transaction this is the wrapped map's live entry set, not a copy.
			return wrapped.entrySet();
		}
		Map<K, V> view = new HashMap<K, V>();
		if (!mCleared) {
			synchronized (wrapped) {
				view.putAll(wrapped);
			}
			view.keySet().removeAll(mDeleted);
		}
		view.putAll(mChanged);
		return view.entrySet();
	}
}
