package std.datasource.cts;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The shape of a sorting: one field and direction, or none.
 */
public final class PrototypeSortingTerm {
    /**
     * A null type marks none. The direction is then null too and is never read.
     */
    private static final PrototypeSortingTerm NONE = new PrototypeSortingTerm(null, null);
    private final Class<? extends Field<?>> mType;
    private final DSQuery.SortingDirection mDirection;

    private PrototypeSortingTerm(Class<? extends Field<?>> type, DSQuery.SortingDirection direction) {
        mType = type;
        mDirection = direction;
    }

    public static PrototypeSortingTerm none() {
        return NONE;
    }

    public static PrototypeSortingTerm create(Class<? extends Field<?>> type, DSQuery.SortingDirection direction) {
        return new PrototypeSortingTerm(type, direction);
    }

    /**
     * None matches a sorting without directives; otherwise the sorting must be exactly this one
     * directive.
     */
    public boolean isPrototypeOf(DSQuery.Sorting sorting) {
        // Only the type is checked, so create(null, direction) behaves like none().
        if (mType == null) {
            return sorting.getSortings().isEmpty();
        }
        // A sorting with two or more directives never matches. The type must be the very same
        // class, not a subclass.
        return sorting.getSortings().size() == 1 && sorting.getSortings().get(0).getType() == mType
                && sorting.getSortings().get(0).getDirection() == mDirection;
    }
}
