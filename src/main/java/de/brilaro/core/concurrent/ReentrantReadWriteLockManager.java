package de.brilaro.core.concurrent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A lock manager to allow different kind of reentrant lock scenarios.<br>
 * <ul>
 * <li>Concurrent read
 * <ul>
 * <li>Multiple Callables at the same time
 * <li>Multiple Threads at the same time
 * </ul>
 * <li>Exclusive write
 * <ul>
 * <li>Only one object can modify its data exclusively
 * <li>No read access pending during modification or waiting
 * </ul>
 * <li>Deadlock free tree-serialisation
 * <ul>
 * <li>An object owns a specific state and acts on it
 * <li>Multiple operations per object can occur at the same time (concurrent read/shared state)
 * <li>An operation can embed another operation (reentrant)
 * <li>An object is shared in a data tree
 * <li>Read Write operations on different objects in the same tree should block based on the parents lock
 * <li>A parent may have children who lock themselves
 * <li>No read access on the given object and its parents for the duration of the write
 * </ul>
 * example : A collection is fully locked during its write (add/remove). A thread can wait for read access
 * depending on the locked collection object as well as for read access on the parent collection object.
 * 
 * </ul>
 */
public class ReentrantReadWriteLockManager<Type>
{
	private final static boolean	DEBUG		= false;

	private Map<Type, LockInfo>		mLocked		= new HashMap<Type, LockInfo>();

	// --------------------------------------------------------------------------------------------

	private class LockInfo
	{
		/**
		 * Number of locks held or being acquired; an entry with a nonzero count stays in the map
		 * between calls.
		 */
		int						lockCounter;
		/**
		 * Number of calls currently using this entry; the entry is removed only when both counters
		 * reach zero.
		 */
		int						useCount;
		MyReentrantReadWriteLock rwlock = new MyReentrantReadWriteLock();

	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Makes the queued thread collections of the lock accessible to the manager.
	 */
	private static class MyReentrantReadWriteLock extends ReentrantReadWriteLock
	{

		private static final long	serialVersionUID	= -1448112964265667974L;

		@Override
		protected Collection<Thread> getQueuedReaderThreads()
		{
			return super.getQueuedReaderThreads();
		}

		@Override
		protected Collection<Thread> getQueuedThreads()
		{
			return super.getQueuedThreads();
		}

		@Override
		protected Collection<Thread> getQueuedWriterThreads()
		{
			return super.getQueuedWriterThreads();
		}

	}


	// ------------------------------------------------------------------------------------------------------

	private LockInfo getLockObject(Type item)
	{
		synchronized (mLocked)
		{
			LockInfo info = mLocked.get(item);
			if (info == null)
			{

				info = new LockInfo();
				mLocked.put(item, info);
			}

			info.useCount++;

			return info;
		}

	}

	// ------------------------------------------------------------------------------------------------------

	private void returnLockObject(LockInfo info, Type item)
	{
		synchronized (mLocked)
		{
			info.useCount--;
			if (info.useCount == 0 && info.lockCounter == 0)
			{
				mLocked.remove(item);
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------

	private void ensureRead(Type item)
	{
		LockInfo info = getLockObject(item);

		try
		{
			synchronized (mLocked)
			{
				// Counted before blocking on the lock, so the entry survives while this thread
				// waits.
				info.lockCounter++;
			}

			info.rwlock.readLock().lock();
		}
		finally
		{
			returnLockObject(info, item);
		}

	}

	// ------------------------------------------------------------------------------------------------------

	private void ensureWrite(Type item)
	{
		LockInfo info = getLockObject(item);

		try
		{
			synchronized (mLocked)
			{
				info.lockCounter++;
			}

			info.rwlock.writeLock().lock();
		}
		finally
		{
			returnLockObject(info, item);
		}

	}

	// ------------------------------------------------------------------------------------------------------

	private void ensureReadUnlock(Type item)
	{
		LockInfo info = getLockObject(item);

		try
		{
			info.rwlock.readLock().unlock();

			synchronized (mLocked)
			{
				// Decremented only after the unlock succeeds; if unlock throws the count stays and
				// the entry is kept.
				info.lockCounter--;
			}
		}
		finally
		{
			returnLockObject(info, item);
		}

	}

	// ------------------------------------------------------------------------------------------------------

	private void ensureWriteUnlock(Type item)
	{
		LockInfo info = getLockObject(item);

		try
		{
			info.rwlock.writeLock().unlock();
			synchronized (mLocked)
			{
				info.lockCounter--;
			}
		}
		finally
		{
			returnLockObject(info, item);
		}

	}

	// ------------------------------------------------------------------------------------------------------

	/**
	 * Locks the object for read operation
	 * 
	 */
	public void lockRead(Type id)
	{
		// Locks the item and then each ancestor for read, child first.
		while (id != null)
		{
			ensureRead(id);
			id = getParent(id);
		}
	}

	// ------------------------------------------------------------------------------------------------------

	/**
	 * Locks the object for write operation
	 * 
	 */
	public void lockWrite(Type id)
	{
		// Only the item itself is locked exclusively; ancestors get read locks, so siblings can
		// still be read or written.
		ensureWrite(id);

		id = getParent(id);
		while (id != null)
		{
			ensureRead(id);
			id = getParent(id);
		}
	}

	// ------------------------------------------------------------------------------------------------------

	/**
	 * Unlocks the object for read operation
	 * 
	 */
	public void unlockRead(Type id)
	{
		// Releases in the same child-to-root order; getParent must return the same chain as during
		// locking.
		while (id != null)
		{

			ensureReadUnlock(id);

			id = getParent(id);

		}
	}

	// ------------------------------------------------------------------------------------------------------

	private void logThread(String str)
	{
		System.out.println(Thread.currentThread().getName() + "@" + Thread.currentThread().hashCode() + " "
				+ str);

	}

	/**
	 * Unlocks the object for write operation
	 * 
	 */
	public void unlockWrite(Type id)
	{
		// Releases the write lock on the item and then the read locks on its ancestors, mirroring
		// lockWrite.
		ensureWriteUnlock(id);

		id = getParent(id);
		while (id != null)
		{
			ensureReadUnlock(id);
			id = getParent(id);
		}
	}

	// ------------------------------------------------------------------------------------------------------

	protected boolean entityExists(Type type)
	{
		return true;
	}

	// ------------------------------------------------------------------------------------------------------

	/**
	 * Get the id of the parent object e.g. folder id of a file object <br>
	 * To ensure a safe locking behavior only <u>persistent</u> objects are allowed as parent. !!!
	 */
	protected Type getParent(Type id)
	{
		// The default has no parent, so locking touches only the given item; subclasses override
		// this to form a tree.
		return null;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append(super.toString());
		b.append("\n");

		synchronized (mLocked)
		{
			Set<Entry<Type, LockInfo>> entries = mLocked.entrySet();

			for (Entry<Type, LockInfo> entry : entries)
			{
				b.append(entry.getKey());
				b.append("has ");
				b.append(entry.getValue().lockCounter);
				b.append(" locks :\n");

				Collection<Thread> queuedWriterThreads = entry.getValue().rwlock.getQueuedWriterThreads();
				for (Thread thread : queuedWriterThreads)
				{

					b.append("awaiting write for ");
					b.append(thread.getName());
					b.append("\n");
				}
				Collection<Thread> queuedReaderThreads = entry.getValue().rwlock.getQueuedReaderThreads();
				for (Thread thread : queuedReaderThreads)
				{
					b.append("awaiting read for ");
					b.append(thread.getName());
					b.append("\n");
				}
			}
		}
		return b.toString();

	}
}
