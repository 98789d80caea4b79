package std.vfs;

import std.Result;
import std.datasource.DSErr;

/**
 * An iterator represents a point in time with its view inside a technology and provides
 * access to entries.
 * TODO clarify consistency model
 * @param <T>
 */
public interface Iterator<T> {
	/**
	 * Return the current element in view
	 */
	Result<T, DSErr> getCurrent();

	/**
	 * Returns a rough (may vary when iterating more) size hint for these elements.
	 */
	Result<Long, DSErr> getSizeHint();

	/**
	 * Move relative to the current position.
	 * @param offset
	 */
	Result<Long, DSErr> move(long offset);
}
