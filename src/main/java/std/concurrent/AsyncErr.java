package std.concurrent;

import std.Err;

/**
 * The error of a task that did not complete.
 */
public class AsyncErr extends Err<AsyncErr.AsyncErrType> {
	private static final long serialVersionUID = 1L;

	public enum AsyncErrType {
		/**
		 * Interrupted comes from Task.interrupt or an interrupted await; Failed when the job threw
		 * or returned null.
		 */
		Interrupted,
		Ignored,
		Failed
	}

	public AsyncErr(AsyncErrType type) {
		super(type);
	}

	public AsyncErr(AsyncErrType type, Throwable cause) {
		super(type, cause);
	}
}
