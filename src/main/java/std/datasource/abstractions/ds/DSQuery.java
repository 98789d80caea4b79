/*
 * Describes the query side of a data source transaction: a Query bundles a Projection, Filter,
 * Sorting and Grouping with an optional limit and page size, and withEntries runs it and lends an
 * Iterator of DTOs to a callback whose result it returns. Each part comes from a fluent builder
 * whose methods return the next clause, so the filter and projection chains compile only in a
 * valid order. Builders fill mutable lists and finish hands out unmodifiable copies, so finished
 * parts compare by content. A filter is a flat list of directives, each carrying the connector to
 * the next, the last carrying Finish.
 */
package std.datasource.abstractions.ds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Function;
import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.Iterator;
import std.datasource.abstractions.dao.Field;
import std.datasource.cts.Capabilities;

/**
 * The query abstraction of a data source transaction. A query is built with the type safe builders
 * below; what a data source answers is told by its capabilities.
 */
public interface DSQuery {

    Result<Capabilities, DSErr> getCapabilities();

    /**
     * Runs the query and hands its entries to iteratorUse, whose result is returned.
     */
    <T> Result<T, DSErr> withEntries(Query query, Function<Result<T, DSErr>, Iterator<DTO>> iteratorUse);

    final class Query {
        public static final int API_VERSION_1 = 1;

        private final Projection mProjection;
        private final Filter mFilter;
        private final Sorting mSorting;
        private final Grouping mGrouping;
        /**
         * Optional rather than null marks no limit or page size.
         */
        private final Optional<Long> mLimit;
        private final Optional<Long> mPageSize;

        private Query(Projection projection, Filter filter, Sorting sorting, Grouping grouping, Optional<Long> limit, Optional<Long> pageSize) {
            mProjection = projection;
            mFilter = filter;
            mSorting = sorting;
            mGrouping = grouping;
            mLimit = limit;
            mPageSize = pageSize;
        }

        /**
         * Short form with Grouping.NONE and no limit or page size; it equals the long form given
         * those same values.
         */
        public static Query create(Projection projection, Filter filter, Sorting sorting) {
            return new Query(projection, filter, sorting, Grouping.NONE, Optional.none(), Optional.none());
        }

        public static Query create(Projection projection, Filter filter, Sorting sorting, Grouping grouping,
                                   Optional<Long> limit, Optional<Long> pageSize) {
            return new Query(projection, filter, sorting, grouping, limit, pageSize);
        }

        /**
         * Every Query answers 1; nothing passed to create changes it.
         */
        public int getVersion() {
            return API_VERSION_1;
        }

        public Projection getProjection() {
            return mProjection;
        }

        public Filter getFilter() {
            return mFilter;
        }

        public Sorting getSorting() {
            return mSorting;
        }

        public Grouping getGrouping() {
            return mGrouping;
        }

        public Optional<Long> getLimit() {
            return mLimit;
        }

        public Optional<Long> getPageSize() {
            return mPageSize;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Query)) {
                return false;
            }
            Query q = (Query) o;
            // All six parts take part, so queries differing only in page size are unequal.
            return mProjection.equals(q.mProjection) && mFilter.equals(q.mFilter) && mSorting.equals(q.mSorting)
                    && mGrouping.equals(q.mGrouping) && mLimit.equals(q.mLimit) && mPageSize.equals(q.mPageSize);
        }

        @Override
        public int hashCode() {
            // Limit and page size stay out of the hash, so queries differing only there share a
            // hash while still comparing unequal.
            return ((mProjection.hashCode() * 31 + mFilter.hashCode()) * 31 + mSorting.hashCode()) * 31 + mGrouping.hashCode();
        }

        @Override
        public String toString() {
            return "Query{" + mProjection + ", " + mFilter + ", " + mSorting + ", " + mGrouping + ", limit=" + mLimit
                    + ", pageSize=" + mPageSize + '}';
        }
    }

    /**
     * Which fields a query asks for; no field means all of them.
     */
    final class ProjectionBuilder {
        /**
         * The empty list is what means all fields, so any Projection with no fields, such as
         * select() with no arguments, equals ALL.
         */
        private static final Projection ALL = new Projection(Collections.<Class<?>>emptyList());

        private ProjectionBuilder() {
        }

        public static SelectionClause declare() {
            return new SelectionClause();
        }

        public static Projection all() {
            return ALL;
        }

        @SafeVarargs
        public static Projection select(Class<? extends Field>... fields) {
            // Order and duplicates are kept as given, and the list is wrapped unmodifiable.
            List<Class<?>> list = new ArrayList<>();
            Collections.addAll(list, fields);
            return new Projection(Collections.unmodifiableList(list));
        }

        public static class SelectionClause {
            /**
             * Filled by the first select here and by every select on the EndClause that follows.
             */
            private final List<Class<?>> mProjections = new ArrayList<>();

            private SelectionClause() {
            }

            public EndClause select(Class<?> field) {
                mProjections.add(field);
                // Moving to EndClause means finish is reachable only after at least one select.
                return new EndClause(this);
            }
        }

        public static class EndClause {
            private final SelectionClause mParent;

            private EndClause(SelectionClause parent) {
                mParent = parent;
            }

            public EndClause select(Class<?> field) {
                // Appends to the parent's list, so every step of one chain writes to the same
                // list.
                mParent.mProjections.add(field);
                return this;
            }

            public Projection finish() {
                // Copies, so a select after finish grows the builder but not the Projection
                // already returned.
                return new Projection(Collections.unmodifiableList(new ArrayList<>(mParent.mProjections)));
            }
        }
    }

    final class Projection {
        private final List<Class<?>> mProjections;

        private Projection(List<Class<?>> projections) {
            mProjections = projections;
        }

        public List<Class<?>> getProjections() {
            return mProjections;
        }

        @Override
        public boolean equals(Object o) {
            // Order counts: selecting A then B is not equal to selecting B then A.
            return o instanceof Projection && mProjections.equals(((Projection) o).mProjections);
        }

        @Override
        public int hashCode() {
            return mProjections.hashCode();
        }

        @Override
        public String toString() {
            return "Projection" + mProjections;
        }
    }

    enum SortingDirection {
        Ascending,
        Descending
    }

    final class SortingDirective {
        private final Class<? extends Field<?>> mType;
        private final SortingDirection mDirection;

        private SortingDirective(Class<? extends Field<?>> type, SortingDirection direction) {
            mType = type;
            mDirection = direction;
        }

        public Class<? extends Field<?>> getType() {
            return mType;
        }

        public SortingDirection getDirection() {
            return mDirection;
        }

        @Override
        public boolean equals(Object o) {
            // Identity on the Class object and on the direction constant.
            return o instanceof SortingDirective && mType == ((SortingDirective) o).mType
                    && mDirection == ((SortingDirective) o).mDirection;
        }

        @Override
        public int hashCode() {
            return mType.hashCode() * 31 + mDirection.hashCode();
        }

        @Override
        public String toString() {
            // Prints, for example, DTLastMod Descending.
            return mType.getSimpleName() + " " + mDirection;
        }
    }

    /**
     * The sort order: by the first directive, then by the next on a tie.
     */
    final class SortingBuilder {
        /**
         * Shared instance that equals any Sorting with an empty list, including finish called with
         * no sortBy.
         */
        private static final Sorting NONE = new Sorting(Collections.<SortingDirective>emptyList());
        private final List<SortingDirective> mSortings = new ArrayList<>();

        private SortingBuilder() {
        }

        public static SortingBuilder declare() {
            return new SortingBuilder();
        }

        /**
         * No sorting: the data source's own order.
         */
        public static Sorting none() {
            return NONE;
        }

        /**
         * Appends, so the first call is the primary key and later ones only break ties.
         */
        public SortingBuilder sortBy(Class<? extends Field<?>> field, SortingDirection direction) {
            mSortings.add(new SortingDirective(field, direction));
            return this;
        }

        public Sorting finish() {
            // A copy, so sortBy after finish leaves the returned Sorting as it was.
            return new Sorting(Collections.unmodifiableList(new ArrayList<>(mSortings)));
        }
    }

    final class Sorting {
        private final List<SortingDirective> mSortings;

        private Sorting(List<SortingDirective> sortings) {
            mSortings = sortings;
        }

        public List<SortingDirective> getSortings() {
            return mSortings;
        }

        @Override
        public boolean equals(Object o) {
            // Order-sensitive, matching the tie-breaking order of the directives.
            return o instanceof Sorting && mSortings.equals(((Sorting) o).mSortings);
        }

        @Override
        public int hashCode() {
            return mSortings.hashCode();
        }

        @Override
        public String toString() {
            return "Sorting" + mSortings;
        }
    }

    /**
     * The fields whose equal values make one group of entries; none means no grouping.
     */
    final class Grouping {
        static final Grouping NONE = new Grouping(Collections.<Class<? extends Field<?>>>emptyList());
        private final List<Class<? extends Field<?>>> mGroupingFields;

        private Grouping(List<Class<? extends Field<?>>> groupingFields) {
            mGroupingFields = groupingFields;
        }

        public List<Class<? extends Field<?>>> getGroupingFields() {
            return mGroupingFields;
        }

        @Override
        public boolean equals(Object o) {
            // The order of the grouping fields counts for equality.
            return o instanceof Grouping && mGroupingFields.equals(((Grouping) o).mGroupingFields);
        }

        @Override
        public int hashCode() {
            return mGroupingFields.hashCode();
        }

        @Override
        public String toString() {
            return "Grouping" + mGroupingFields;
        }
    }

    /**
     * Finish marks the last directive of a filter; every other value links a directive to the next.
     */
    enum FilterConnector {
        And,
        Or,
        AndNot,
        Finish
    }

    enum FilterComparator {
        Is,
        IsNot,
        IsLargerThan,
        IsSmallerThan
    }

    /**
     * One comparison of a field with a value, and the connector to the next directive.
     */
    final class FilterDirective<T> {
        private final FilterComparator mComparator;
        private final Class<? extends Field<?>> mType;
        /**
         * May be null; equals and hashCode handle that case.
         */
        private final T mValue;
        private final FilterConnector mConnector;

        private FilterDirective(FilterComparator comparator, Class<? extends Field<?>> type, T value, FilterConnector connector) {
            mComparator = comparator;
            mType = type;
            mValue = value;
            mConnector = connector;
        }

        public FilterComparator getComparator() {
            return mComparator;
        }

        public Class<? extends Field<?>> getType() {
            return mType;
        }

        public T getValue() {
            return mValue;
        }

        public FilterConnector getConnector() {
            return mConnector;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FilterDirective)) {
                return false;
            }
            FilterDirective<?> d = (FilterDirective<?>) o;
            // The connector is compared too, so a comparison ending in And differs from the same
            // one ending in Finish.
            return mComparator == d.mComparator && mType == d.mType && mConnector == d.mConnector
                    && (mValue == null ? d.mValue == null : mValue.equals(d.mValue));
        }

        @Override
        public int hashCode() {
            // The connector is left out of the hash, so directives differing only there still hash
            // alike.
            return (mType.hashCode() * 31 + (mValue == null ? 0 : mValue.hashCode())) * 31 + mComparator.hashCode();
        }

        @Override
        public String toString() {
            // Prints, for example, DTRating IsLargerThan 3 And.
            return mType.getSimpleName() + " " + mComparator + " " + mValue + " " + mConnector;
        }
    }

    final class Filter {
        private final List<FilterDirective<?>> mDirectives;

        private Filter(List<FilterDirective<?>> directives) {
            mDirectives = directives;
        }

        public List<FilterDirective<?>> getDirectives() {
            return mDirectives;
        }

        /**
         * A copy in which each value of the given field type is passed through fn.
         */
        @SuppressWarnings("unchecked")
        public <T> Filter replaceAll(Class<?> type, Function<T, T> fn) {
            // Builds a new list in the same order, leaving this Filter unchanged.
            List<FilterDirective<?>> rv = new ArrayList<>(mDirectives.size());
            for (FilterDirective<?> d : mDirectives) {
                // Exact class identity, so a directive on a subclass of type is left alone.
                if (d.getType() == type) {
                    // The cast is unchecked, so fn must accept the value type stored for that
                    // field, or a ClassCastException can surface where fn uses it; comparator and
                    // connector carry over.
                    rv.add(new FilterDirective<>(d.getComparator(), d.getType(), fn.apply((T) d.getValue()), d.getConnector()));
                } else {
                    // Unmatched directives are shared, not copied.
                    rv.add(d);
                }
            }
            return new Filter(Collections.unmodifiableList(rv));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Filter && mDirectives.equals(((Filter) o).mDirectives);
        }

        @Override
        public int hashCode() {
            return mDirectives.hashCode();
        }

        @Override
        public String toString() {
            return "Filter" + mDirectives;
        }
    }

    /**
     * where(field).is(value), joined by and(), or() or andNot(), closed by finish().
     */
    final class FilterBuilder {
        /**
         * Equals only a Filter with no directives; finish always adds one, so a built filter never
         * equals this.
         */
        private static final Filter NONE = new Filter(Collections.<FilterDirective<?>>emptyList());
        /**
         * One list per declare chain, appended to by every clause object built from it.
         */
        private final List<FilterDirective<?>> mDirectives = new ArrayList<>();

        private FilterBuilder() {
        }

        /**
         * Each declare starts a fresh builder, so separate chains never share directives.
         */
        public static WhereClause declare() {
            return new WhereClause(new FilterBuilder());
        }

        /**
         * The filter that matches everything.
         */
        public static Filter none() {
            return NONE;
        }

        public static class WhereClause {
            private final FilterBuilder mBuilder;

            private WhereClause(FilterBuilder builder) {
                mBuilder = builder;
            }

            /**
             * T ties value to field: after where(DTRating.class), only a Long can follow in is,
             * isLargerThan or isSmallerThan.
             */
            public <T> IsClause<T> where(Class<? extends Field<T>> field) {
                return new IsClause<>(mBuilder, field);
            }
        }

        public static class IsClause<T> {
            private final FilterBuilder mBuilder;
            private final Class<? extends Field<T>> mField;

            private IsClause(FilterBuilder builder, Class<? extends Field<T>> field) {
                mBuilder = builder;
                mField = field;
            }

            public BoolConnector is(T value) {
                return new BoolConnector(mBuilder, FilterComparator.Is, mField, value);
            }

            public BoolConnector isLargerThan(T value) {
                return new BoolConnector(mBuilder, FilterComparator.IsLargerThan, mField, value);
            }

            public BoolConnector isSmallerThan(T value) {
                return new BoolConnector(mBuilder, FilterComparator.IsSmallerThan, mField, value);
            }
        }

        /**
         * The pending comparison becomes a directive once its connector is chosen.
         */
        public static class BoolConnector {
            private final FilterBuilder mBuilder;
            private final FilterComparator mComparator;
            private final Class<? extends Field<?>> mField;
            /**
             * Stored as Object; the type tie was already enforced when IsClause built this.
             */
            private final Object mValue;

            private BoolConnector(FilterBuilder builder, FilterComparator comparator, Class<? extends Field<?>> field, Object value) {
                mBuilder = builder;
                mComparator = comparator;
                mField = field;
                mValue = value;
            }

            /**
             * Adds the pending comparison with the chosen connector, then hands back a WhereClause
             * on the same builder for the next where.
             */
            private WhereClause connect(FilterConnector connector) {
                mBuilder.mDirectives.add(new FilterDirective<>(mComparator, mField, mValue, connector));
                return new WhereClause(mBuilder);
            }

            public WhereClause and() {
                return connect(FilterConnector.And);
            }

            public WhereClause or() {
                return connect(FilterConnector.Or);
            }

            public WhereClause andNot() {
                return connect(FilterConnector.AndNot);
            }

            /**
             * Joins the given filter's directives with And; the last of them is the new pending
             * comparison.
             */
            public BoolConnector concat(Filter filter) {
                // An empty filter adds nothing and the pending comparison stays open.
                if (filter.getDirectives().isEmpty()) {
                    return this;
                }
                // Closes the pending comparison with And before taking over the other filter's
                // directives.
                connect(FilterConnector.And);
                List<FilterDirective<?>> others = filter.getDirectives();
                // All but the last are added with their own connectors; the last carries Finish
                // there, so it becomes the pending comparison again. With pending A and filter [B
                // Or, C Finish], the list becomes [A And, B Or] with C pending, and a later finish
                // gives [A And, B Or, C Finish], flat and without grouping.
                for (int i = 0; i < others.size() - 1; i++) {
                    mBuilder.mDirectives.add(others.get(i));
                }
                FilterDirective<?> last = others.get(others.size() - 1);
                return new BoolConnector(mBuilder, last.getComparator(), last.getType(), last.getValue());
            }

            /**
             * Each call appends the pending comparison once more, so call finish once per chain.
             */
            public Filter finish() {
                connect(FilterConnector.Finish);
                // A copy, so the returned Filter stays as it is if the chain's builder is appended
                // to again.
                return new Filter(Collections.unmodifiableList(new ArrayList<>(mBuilder.mDirectives)));
            }
        }
    }
}
