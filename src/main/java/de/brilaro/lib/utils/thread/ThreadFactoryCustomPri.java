/*
 * ThreadFactory that gives every thread it creates the same name, one shared ThreadGroup and the
 * configured priority. It keeps weak references so setPriority can later change the priority of
 * threads still reachable. A ReentrantLock guards that list between newThread and setPriority.
 */
package de.brilaro.lib.utils.thread;

import de.brilaro.lib.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadFactoryCustomPri implements ThreadFactory {
	private LinkedList<WeakReference<Thread>> mThreads = new LinkedList<WeakReference<Thread>>();
	private ReentrantLock mLock = new ReentrantLock();
	private int m_priority;
	private String mName;

	ThreadGroup tg;

	public ThreadFactoryCustomPri(String name, int priority) {
		mName = name;
		m_priority = priority;
		tg = new ThreadGroup("bla");
		// Thread.setPriority caps a thread at its group's maximum, which is requested here as 10.
		tg.setMaxPriority(10);

	}

	public ThreadFactoryCustomPri(String name) {
		this(name, Thread.NORM_PRIORITY);
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread res = new Thread(tg, r, mName);
		res.setPriority(m_priority);
		mLock.lock();
		try {
			mThreads.add(new WeakReference<Thread>(res));
		} finally {
			mLock.unlock();
		}
		Log.d(getClass(), "created a new thread");
		return res;
	}

	public void setPriority(int p) {
		m_priority = p;
		mLock.lock();
		try {
			Iterator<WeakReference<Thread>> it =  mThreads.iterator();
			while (it.hasNext()) {
				WeakReference<Thread> wt = it.next();
				Thread t = wt.get();
				// Entries whose thread has been collected are pruned here, since nothing else
				// removes them.
				if (t == null) {
					it.remove();
				}
				else {
					t.setPriority(p);
					Log.d(getClass(), "set thread prio to ", p, " of ", t);
				}
			}
		} finally {
			mLock.unlock();
		}
	}

}
