package std.vfs.abstractions.dao;

import std.Optional;

/**
 * This class simplifies accessing Optional Information. The FieldOptional
 * interface returns an Optional, which must be checked, but some internal
 * implementation have no interest in Optional and such access must bte done
 * in almost every class implementing a FieldOptional.
 * The getValue method of an Field is only allowed to return the original value or
 * and Optional.none().
 */
public abstract class FieldOptional$<T> implements Field<Optional<T>> {

    /**
     * Takes the raw type and returns Object, so callers must cast the result themselves.
     */
    public static Object getValue(FieldOptional fieldOptional) {
        return fieldOptional.getValue();
    }
}
