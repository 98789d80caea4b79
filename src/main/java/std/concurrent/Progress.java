package std.concurrent;

/**
 * Receives the progress of a running job, which asks it whether to stop.
 */
public interface Progress<T> {
	void publishProgress(T progress);

	/**
	 * The job polls this and should stop when it returns true.
	 */
	boolean isInterrupted();
}
