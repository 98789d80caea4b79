/*
 * Collects Destroyables under one lock and destroys them in tracking order when the context itself
 * is destroyed.
 */
package de.brilaro.core.lang;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the tracked objects and destroys them when the context is destroyed.
 */
public class DestroyableContextImplementation implements DestroyableContext {

	private final List<Destroyable> mTracked = new ArrayList<Destroyable>();
	private boolean mDestroyed;

	@Override
	public synchronized void track(Destroyable d) {
		mTracked.add(d);
	}

	@Override
	public synchronized void destroy() throws Exception {
		// Set first, so isDestroyed reports true even when a tracked destroy throws and ends the
		// loop early.
		mDestroyed = true;
		for (Destroyable d : mTracked) {
			d.destroy();
		}
		mTracked.clear();
	}

	@Override
	public synchronized boolean isDestroyed() {
		return mDestroyed;
	}
}
