/*
 * Pools resources of type E, creating them lazily through createResource up to the count passed to
 * the constructor. Once that many exist and none is free, acquireResource blocks until
 * releaseResource hands one back.
 */
package de.brilaro.lib.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ConcurrentResourceProvider<E> {
    private ReentrantLock mLock = new ReentrantLock();
    private LinkedBlockingQueue<E> mFreeResources = new LinkedBlockingQueue<E>();

    private int mCreatedResources;
    private final int mConcurrentResources;

    public ConcurrentResourceProvider(int concurrentResources) {
        mConcurrentResources = concurrentResources;
    }

    public E acquireResource() {
        mLock.lock();
        try {
            if (mFreeResources.isEmpty()) {
                if (mConcurrentResources > mCreatedResources) {
                    E newRes = createResource();
                    mFreeResources.add(newRes);
                    mCreatedResources++;
                }
            }
        } finally {
            mLock.unlock();
        }
        E res = null;
        try {
            // Blocks while no resource is free; on interrupt the method returns null. Example:
            // with a limit of 2, the third caller waits until one of the first two is released.
            res = mFreeResources.take();
        } catch (InterruptedException e) {
            // no action
        }
        return res;
    }

    public void releaseResource(E resource) {
        mLock.lock();
        try {
            mFreeResources.add(resource);
        } finally {
            mLock.unlock();
        }
    }

    protected abstract E createResource();

}
