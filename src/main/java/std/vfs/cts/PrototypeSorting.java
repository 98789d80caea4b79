/*
 * Describes a supported sorting as a field type plus a set of directions. Each CTSProfile reports
 * the shared NONE instance, with both parts null, and subsetOf matches sortings through equals, so
 * a data source must report an equal sorting to satisfy a profile.
 */
package std.vfs.cts;

import java.util.Set;

import std.vfs.DataSource.SortingDirection;
import std.vfs.abstractions.dao.Field;

public final class PrototypeSorting<T extends Field<?>> {

    /**
     * Both parts null, so equals matches it only against another prototype whose field and
     * directions are both null, such as create(null, null).
     */
    private static final PrototypeSorting<?> NONE = new PrototypeSorting<>(null, null);

    private final Class<T> mField;
    private final Set<SortingDirection> mSorting;
    private PrototypeSorting(final Class<T> field, final Set<SortingDirection> sorting) {

        mField = field;
        mSorting = sorting;
    }

    public static PrototypeSorting<?> none() {
        return NONE;
    }

    /**
     * Returns a raw PrototypeSorting and keeps the direction set by reference, so later changes to
     * that set alter equals and hashCode.
     */
    public static <T extends Field<?>> PrototypeSorting create(final Class<T> field, final Set<SortingDirection> direction) {
        return new PrototypeSorting<>(field, direction);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrototypeSorting<?> that = (PrototypeSorting<?>) o;

        return (mField != null ? mField.equals(that.mField) : that.mField == null) && (mSorting != null ? mSorting.equals(that.mSorting) : that.mSorting == null);
    }

    @Override
    public int hashCode() {
        int result = mField != null ? mField.hashCode() : 0;
        result = 31 * result + (mSorting != null ? mSorting.hashCode() : 0);
        return result;
    }
}
