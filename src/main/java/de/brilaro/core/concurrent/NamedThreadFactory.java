/*
 * Creates threads for executors, numbered per factory from 1, so names run name-1, name-2 and so
 * on, each with a fixed priority and daemon flag.
 */
package de.brilaro.core.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "name-n" with the given priority.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String mName;
	private final int mPriority;
	private final boolean mDaemon;
	private final AtomicInteger mCount = new AtomicInteger();

	/**
	 * Threads from this constructor are not daemons, so they keep the JVM alive.
	 */
	public NamedThreadFactory(String name, int priority) {
		this(name, priority, false);
	}

	public NamedThreadFactory(String name, int priority, boolean daemon) {
		mName = name;
		mPriority = priority;
		mDaemon = daemon;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread t = new Thread(r, mName + "-" + mCount.incrementAndGet());
		t.setPriority(mPriority);
		t.setDaemon(mDaemon);
		return t;
	}
}
