/*
 * Forwards calls to whatever keyspace the pool has mounted under mId, looking it up again on each
 * call. The constructor registers it as a pool observer, and mount or unmount events for its id
 * move the observers kept in mObservers onto or off the mounted keyspace, so they outlast
 * remounts. transactionStart asks the pool for the keyspace when none is mounted. After destroy,
 * check() makes the guarded methods throw.
 */
package de.brilaro.keyvalue.keyspaces;

import de.brilaro.keyvalue.IKeyspace;
import de.brilaro.keyvalue.IKeyspaceBackend;
import de.brilaro.keyvalue.IKeyspaceObserver;
import de.brilaro.keyvalue.IKeyspacePool;
import de.brilaro.keyvalue.IKeyspaceTransaction;
import de.brilaro.keyvalue.IStoreObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Delegates all read and write operations to the keyspace, which is currently mounted on the
 * specified pool. This delegate counts as a persistent keyspace and thus will not vanish when the
 * pool ceases unmounting it.
 * 
 */
public class KeyspaceDelegate implements IKeyspaceBackend, IStoreObserver {

	private IKeyspacePool mStore;
	private String mId;
	/**
	 * Mirrors the last mount or unmount event for mId; transactionStart compares it with a fresh
	 * lookup.
	 */
	private boolean mIsAvailable;
	private List<IKeyspaceObserver> mObservers = Collections
			.synchronizedList(new ArrayList<IKeyspaceObserver>());

	private boolean mDestroyed;

	public KeyspaceDelegate(String id, IKeyspacePool store) {
		mId = id;
		mStore = store;
		mIsAvailable = mStore.getKeyspace(mId) != null;
		mStore.registerObserver(this);
	}

	public IKeyspacePool getPool() {
		check();
		return mStore;
	}

	private void check() {
		if (mDestroyed) {
			throw new IllegalStateException("already destroyed, please check your calling code.");
		}
	}

	@Override
	public void persistenceFlush() throws Exception {
		IKeyspace k = mStore.getKeyspace(mId);

		if (k != null) {
			k.persistenceFlush();
		}
	}

	@Override
	public IKeyspaceTransaction transactionStart() throws Exception {
		check();
		IKeyspace k = mStore.getKeyspace(mId);
		// If the lookup and the last event disagree, it throws instead of guessing which one is
		// current.
		if ((k != null) != mIsAvailable) {
			throw new IllegalStateException("ks " + k + " but available=" + mIsAvailable);
		}
		if (k != null) {
			return k.transactionStart();
		}
		// not mounted yet, so request the keyspace from the pool
		IKeyspace x = (IKeyspace) mStore.keyspace(mId).get();

		return x.transactionStart();
	}

	@Override
	public void registerObserver(IKeyspaceObserver o) {
		check();
		// Unregistering first keeps an observer that is registered twice from being held twice.
		unregisterObserver(o);
		mObservers.add(o);
		IKeyspace k = mStore.getKeyspace(mId);
		if (k != null) {
			k.registerObserver(o);
		}
	}

	@Override
	public void unregisterObserver(IKeyspaceObserver o) {
		check();
		mObservers.remove(o);
		IKeyspace k = mStore.getKeyspace(mId);
		if (k != null) {
			k.unregisterObserver(o);
		}
	}

	@Override
	public String getName() {
		return mId;
	}

	@Override
	public synchronized void destroy() throws Exception {
		if (mDestroyed) {
			return;
		}
		// Repeat calls return early; afterwards the pool no longer sends events here and the
		// observer list is empty.
		mDestroyed = true;
		mStore.unregisterObserver(this);
		mStore = null;
		mObservers.clear();
	}

	@Override
	public boolean isDestroyed() {
		return mDestroyed;
	}

	@Override
	public void create(IKeyspacePool pool, Map<String, String> properties) throws Exception {
		throw new UnsupportedOperationException("this method does not make sense for a delegate");
	}

	@Override
	public void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	@Override
	public void onKeyspaceAvailable(IKeyspacePool pool, String name) {
		check();
		// Events for other keyspace names are ignored.
		if (!mId.equals(name)) return;
		mIsAvailable = true;
		IKeyspace ks = pool.getKeyspace(name);
		// The synchronized list is copied to an array so the loop doesn't iterate it while other
		// threads add or remove observers.
		Object[] obs = mObservers.toArray();
		for (Object o : obs) {
			ks.registerObserver((IKeyspaceObserver) o);
		}
	}

	@Override
	public void onKeyspaceUnavailable(IKeyspacePool pool, String name) {
		check();
		if (!mId.equals(name)) return;
		mIsAvailable = false;
		IKeyspace ks = pool.getKeyspace(name);
		Object[] obs = mObservers.toArray();
		for (Object o : obs) {
			ks.unregisterObserver((IKeyspaceObserver) o);
		}
	}

	@Override
	public void onDestroy(IKeyspacePool pool) throws Exception {
		check();
		destroy();
	}

	@Override
	public void crashDown() throws Exception {
		// Forwarded only while a keyspace is mounted; otherwise there is nothing to crash.
		IKeyspaceBackend bk = (IKeyspaceBackend) mStore.getKeyspace(mId);

		if (bk != null) {
			bk.crashDown();
		}
	}

	@Override
	public boolean scrub(boolean fix) throws Exception {
		IKeyspaceBackend kb = (IKeyspaceBackend) mStore.getKeyspace(mId);
		if (kb != null) {
			return kb.scrub(fix);
		}
		// With nothing mounted there is nothing to check, so scrub reports success.
		return true;
	}

}
