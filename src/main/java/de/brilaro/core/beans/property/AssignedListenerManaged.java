package de.brilaro.core.beans.property;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;

/**
 * Adds an assigned listener for as long as a context lives: destroying the context removes it.
 */
public final class AssignedListenerManaged {

	private AssignedListenerManaged() {
	}

	public static <T> void addListener(DestroyableContext context, ObservableValue<T> observable,
			AssignedListener<T> listener) {
		addListener(context, observable, false, listener);
	}

	/**
	 * @param callNow
	 *            if true, the listener is called at once with the current value
	 */
	public static <T> void addListener(DestroyableContext context, final ObservableValue<T> observable, boolean callNow,
			final AssignedListener<T> listener) {
		observable.addListener(listener);
		context.track(new Destroyable() {
			private boolean mDestroyed;

			@Override
			public void destroy() {
				observable.removeListener(listener);
				mDestroyed = true;
			}

			@Override
			public boolean isDestroyed() {
				return mDestroyed;
			}
		});
		if (callNow) {
			listener.assigned(observable, null, observable.getValue());
		}
	}
}
