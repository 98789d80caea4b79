/*
 * Keeps objects in an in-memory map and answers reads and writes synchronously. Each call runs
 * onPrepared and then the result callback while holding the store's lock.
 */
package de.brilaro.lib.utils.io;

import java.util.HashMap;

@Deprecated
public class HEAPObjectStore extends TransactiveObjectStore {

	private HashMap<String, Object> mObjects = new HashMap<String, Object>();

	@Override
	public synchronized void read(String key, ObjectTransactionRead readTransaction) {
		readTransaction.onPrepared(this);

		// Checking containsKey lets a key stored with a null value read back as null instead of
		// failing.
		if (!mObjects.containsKey(key)) {
			readTransaction.onFail(this, new RuntimeException("unkown key " + key));
		} else {
			readTransaction.onRead(this, mObjects.get(key));
		}

	}

	@Override
	public synchronized void write(String key, Object object, ObjectTransactionWrite writeTransaction) {
		writeTransaction.onPrepared(this);

		mObjects.put(key, object);
		writeTransaction.onWritten(this, object);

	}

}
