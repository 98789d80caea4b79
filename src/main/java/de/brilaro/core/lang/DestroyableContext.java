package de.brilaro.core.lang;

/**
 * A {@link Destroyable} that also destroys the objects handed to {@link #track(Destroyable)}.
 */
public interface DestroyableContext extends Destroyable {

	/**
	 * d is destroyed with the context; there is no way to untrack it.
	 */
	void track(Destroyable d);
}
