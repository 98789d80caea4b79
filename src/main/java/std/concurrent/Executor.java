package std.concurrent;

/**
 * Runs submitted work, on a thread that depends on the implementation.
 */
public interface Executor {
	/**
	 * No result or error comes back from here; Task wraps that.
	 */
	void submit(Runnable runnable);
}
