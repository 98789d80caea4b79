package de.brilaro.core.concurrent;

import java.util.concurrent.Future;

/**
 * Presents attached futures to the user, e.g. with a progress dialog.
 */
public interface IFutureMessageFactory<A> {

	/**
	 * @return the control of the attached task, or null if the future cannot be followed
	 */
	<E> ITaskControl<E> futureAttached(Future<E> future, A options);

	<E> ITaskControl<E> futureAttached(Future<E> future);
}
