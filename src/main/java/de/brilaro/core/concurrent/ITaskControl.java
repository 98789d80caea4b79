package de.brilaro.core.concurrent;

/**
 * Controls a task attached to an {@link IFutureMessageFactory}.
 */
public interface ITaskControl<E> {

	/**
	 * Receives the outcome of the task on the factory's handler.
	 */
	interface TaskCallback<E> {

		void onSuccess(E result);

		void onFailure(Throwable t);

		void onCanceled();
	}

	/**
	 * The callback receives the outcome, with cancellation going to onCanceled, on the factory's
	 * handler.
	 */
	void setTaskCallback(TaskCallback<E> callback);

	void cancel(boolean mayInterruptIfRunning);
}
