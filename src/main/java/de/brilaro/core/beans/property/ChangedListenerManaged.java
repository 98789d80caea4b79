package de.brilaro.core.beans.property;

import de.brilaro.core.lang.Destroyable;
import de.brilaro.core.lang.DestroyableContext;

/**
 * Adds a changed listener for as long as a context lives: destroying the context removes it.
 */
public final class ChangedListenerManaged {

	private ChangedListenerManaged() {
	}

	public static <T, E> void addListener(DestroyableContext context, final PropertyExtended<T, E> property,
			final ChangedListener<T, E> listener) {
		property.addListener(listener);
		context.track(new Destroyable() {
			private boolean mDestroyed;

			@Override
			public void destroy() {
				property.removeListener(listener);
				mDestroyed = true;
			}

			@Override
			public boolean isDestroyed() {
				return mDestroyed;
			}
		});
	}
}
