/*
 * Defines a key-based object store whose reads and writes report through callbacks: onPrepared
 * first, then onRead or onWritten on success, or onFail with the cause.
 */
package de.brilaro.lib.utils.io;

@Deprecated
public abstract class TransactiveObjectStore {
	public abstract void read(String key, ObjectTransactionRead readTransaction);

	public abstract void write(String key, Object object, ObjectTransactionWrite writeTransaction);

	public interface ObjectTransaction {
		void onPrepared(TransactiveObjectStore store);

		void onFail(TransactiveObjectStore store, Throwable t);
	}

	public interface ObjectTransactionRead extends ObjectTransaction {
		void onRead(TransactiveObjectStore store, Object object);
	}

	public interface ObjectTransactionWrite extends ObjectTransaction {
		void onWritten(TransactiveObjectStore store, Object object);
	}
}
