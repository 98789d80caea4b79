/*
 * Holds the ordered field classes of a grouping so that a query's grouping can be checked against
 * this shape.
 */
package std.datasource.cts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The shape of a grouping: its fields in order, or none.
 */
public final class PrototypeGroupingTerm {
    private static final PrototypeGroupingTerm NONE = new PrototypeGroupingTerm(Collections.<Class<?>>emptyList());
    private final List<Class<?>> mFields;

    private PrototypeGroupingTerm(List<Class<?>> fields) {
        mFields = fields;
    }

    public static PrototypeGroupingTerm none() {
        return NONE;
    }

    @SafeVarargs
    public static PrototypeGroupingTerm create(Class<? extends Field<?>>... fields) {
        return new PrototypeGroupingTerm(Arrays.<Class<?>>asList(fields));
    }

    /**
     * Uses list equality, which needs the same classes in the same order. none(), and create()
     * with no fields, match only a grouping without fields.
     */
    public boolean isPrototypeOf(DSQuery.Grouping grouping) {
        return mFields.equals(grouping.getGroupingFields());
    }
}
