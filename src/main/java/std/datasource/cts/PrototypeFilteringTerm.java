package std.datasource.cts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.datasource.abstractions.dao.Field;
import std.datasource.abstractions.ds.DSQuery;

/**
 * The shape of a filter: the sequence of field types with their comparators and connectors, but no
 * values.
 */
public final class PrototypeFilteringTerm {
    /**
     * Has no terms, so it matches only a filter with zero directives.
     */
    private static final PrototypeFilteringTerm NONE = new PrototypeFilteringTerm(Collections.<Term>emptyList());
    private final List<Term> mTerms;

    private static final class Term {
        final DSQuery.FilterComparator mComparator;
        final Class<? extends Field<?>> mType;
        final DSQuery.FilterConnector mConnector;

        Term(DSQuery.FilterComparator comparator, Class<? extends Field<?>> type, DSQuery.FilterConnector connector) {
            mComparator = comparator;
            mType = type;
            mConnector = connector;
        }
    }

    private PrototypeFilteringTerm(List<Term> terms) {
        mTerms = terms;
    }

    /**
     * The shape of the filter that matches everything.
     */
    public static PrototypeFilteringTerm none() {
        return NONE;
    }

    /**
     * A single comparison on one field.
     */
    public static PrototypeFilteringTerm fromExpression(DSQuery.FilterComparator comparator, Class<? extends Field<?>> type) {
        // The term ends with Finish, so only a one-directive filter whose connector is Finish
        // matches.
        return new PrototypeFilteringTerm(Collections.singletonList(new Term(comparator, type, DSQuery.FilterConnector.Finish)));
    }

    /**
     * The shape of the given filter.
     */
    public static PrototypeFilteringTerm fromExpression(DSQuery.Filter filter) {
        // Directive values are dropped; only the comparator, field type and connector make the
        // shape.
        List<Term> terms = new ArrayList<>();
        for (DSQuery.FilterDirective<?> d : filter.getDirectives()) {
            terms.add(new Term(d.getComparator(), d.getType(), d.getConnector()));
        }
        return new PrototypeFilteringTerm(terms);
    }

    /**
     * True when the filter has exactly these directives, position by position, with the same
     * comparator, field type and connector.
     */
    public boolean isPrototypeOf(DSQuery.Filter filter) {
        // Checking the size first keeps get(i) below within range for both lists.
        if (filter.getDirectives().size() != mTerms.size()) {
            return false;
        }
        for (int i = 0; i < mTerms.size(); i++) {
            DSQuery.FilterDirective<?> d = filter.getDirectives().get(i);
            Term t = mTerms.get(i);
            // Field types are compared by identity, so a subclass of the field type does not
            // match.
            if (d.getComparator() != t.mComparator || d.getType() != t.mType || d.getConnector() != t.mConnector) {
                return false;
            }
        }
        return true;
    }
}
