/*
 * Narrows Field to an Optional and redeclares getValue to return Optional<T>.
 */
package std.vfs.abstractions.dao;

import std.Optional;

public interface FieldOptional<T> extends Field<Optional<T>> {
	Optional<T> getValue();
}
