package std.vfs.cts;

import java.util.ArrayList;
import java.util.List;

import std.Collections;
import std.vfs.DataSource.Filter;
import std.vfs.DataSource.FilterComparator;
import std.vfs.DataSource.FilterConnector;
import std.vfs.DataSource.FilterDirective;
import std.vfs.abstractions.dao.Field;

/**
 * A prototype is a serial of filterings, defining the sequence of field *TYPES* andd the way, how they
 * are connected. It is usually defined by tests like CTS or by the indexing of a VFS, to describe,
 * to what it supports.
 * <p>
 * Since we can create index structures with filter definitions instead of implementing the navigation
 * in the filesystem, the consumer and the provider of abstractions have to have a definitions of
 * capabilities.
 */
public class PrototypeFilteringExpression {
    /**
     * Shared instance with no terms; it equals any other empty expression.
     */
    private static final PrototypeFilteringExpression NONE = new PrototypeFilteringExpression(Collections.<PrototypeFiltering<?>>emptyList());
    private final List<PrototypeFiltering<?>> mFilterTerms;

    /**
     * Copies the list defensively, so later changes by the caller do not alter the expression.
     */
    private PrototypeFilteringExpression(final List<PrototypeFiltering<?>> filterTerms) {
        mFilterTerms = Collections.unmodifiableList(new ArrayList<PrototypeFiltering<?>>(filterTerms));
    }

    public static PrototypeFilteringExpression none() {
        return NONE;
    }

    public static PrototypeFilteringExpression fromTerm(final List<PrototypeFiltering<?>> term) {
        return new PrototypeFilteringExpression(term);
    }

    public static PrototypeFilteringExpression fromExpression(final PrototypeFiltering<?> exp) {
        final ArrayList<PrototypeFiltering<?>> res = new ArrayList<>(1);
        res.add(exp);
        return new PrototypeFilteringExpression(res);
    }

    /**
     * Builds a single-term expression ending with the Finish connector, as the profiles use for
     * lookups by one field.
     */
    public static PrototypeFilteringExpression fromExpression(final FilterComparator comparator, final Class<? extends Field<?>> type) {
        final ArrayList<PrototypeFiltering<?>> res = new ArrayList<>(1);
        res.add(new PrototypeFiltering(comparator, type, FilterConnector.Finish));
        return new PrototypeFilteringExpression(res);
    }

    /**
     * Matches position by position: the filter must have exactly as many directives, each with the
     * same comparator, connector and field class.
     */
    public boolean isPrototypeOf(final Filter filter) {
        if (filter.getDirectives().size() != mFilterTerms.size()) {
            return false;
        }

        for (int i = 0; i < mFilterTerms.size(); i++) {
            final FilterDirective<?> directive = filter.getDirectives().get(i);
            final PrototypeFiltering<?> prototype = mFilterTerms.get(i);
            if (directive.getComparator() != prototype.getComparator()) {
                return false;
            }

            if (directive.getConnector() != prototype.getConnector()) {
                return false;
            }

            // Identity on classes, so a subclass of the prototype's field type does not match.
            if (directive.getType() != prototype.getType()) {
                return false;
            }
        }

        return true;
    }


    /**
     * Order matters, since list equality compares terms position by position.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrototypeFilteringExpression that = (PrototypeFilteringExpression) o;

        if (mFilterTerms != null ? !mFilterTerms.equals(that.mFilterTerms) : that.mFilterTerms != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mFilterTerms != null ? mFilterTerms.hashCode() : 0;
    }
}
