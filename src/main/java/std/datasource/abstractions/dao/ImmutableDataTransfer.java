/*
 * Base for value fields: stores the value as given, then compares, hashes and prints by that value
 * together with the concrete class.
 */
package std.datasource.abstractions.dao;

/**
 * A field holding one value given at construction.
 */
public abstract class ImmutableDataTransfer<T> implements Field<T> {
    private final T mValue;

    protected ImmutableDataTransfer(T value) {
        mValue = value;
    }

    @Override
    public final T getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class check: DTCount(3) and DTVersion(3) hold equal values yet are unequal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Object other = ((ImmutableDataTransfer<?>) o).mValue;
        // Null-safe, so two null values compare equal.
        return mValue == null ? other == null : mValue.equals(other);
    }

    @Override
    public int hashCode() {
        return mValue == null ? 0 : mValue.hashCode();
    }

    @Override
    public String toString() {
        // Prints, for example, DTRating(5).
        return getClass().getSimpleName() + "(" + mValue + ")";
    }
}
