/*
 * Matches queries that filter taken-at to an open interval, larger than a start and smaller than
 * an end. Its access class exposes the two bounds by position.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTTakenAt;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.QueryAccess;

public class QueryByFilterTimeIntervalSortTakenAt extends AbsBasicQuery<QueryByFilterTimeIntervalSortTakenAt.QueryByFilterTimeIntervalSortTakenAtAccess> {


    /**
     * Two taken-at terms joined by and, larger-than first and smaller-than second; the access
     * class reads the bounds in that same order.
     */
    private PrototypeFilteringTerm mFilter
        = PrototypeFilteringTerm.fromExpression(DSQuery.FilterBuilder.declare()
        .where(DTTakenAt.class).isLargerThan(0L).and()
        .where(DTTakenAt.class).isSmallerThan(0L).finish());

    QueryByFilterTimeIntervalSortTakenAt() {

    }


    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    /**
     * start goes into directive 0 and fin into directive 1, the indices getIntervalStart and
     * getIntervalStop read. For example, (p, 100, 200) gives taken-at > 100 and taken-at < 200,
     * with no sorting.
     */
    public DSQuery.Query create(DSQuery.Projection projection, long start, long fin) {

        return DSQuery.Query.create(
                projection,
                DSQuery.FilterBuilder.declare().where(DTTakenAt.class).isLargerThan(start).and().where(DTTakenAt.class).isSmallerThan(fin).finish(),
                DSQuery.SortingBuilder.none()
        );

    }

    @Override
    protected QueryByFilterTimeIntervalSortTakenAtAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterTimeIntervalSortTakenAtAccess(query);
    }

    public static class QueryByFilterTimeIntervalSortTakenAtAccess extends QueryAccess {

        public QueryByFilterTimeIntervalSortTakenAtAccess(DSQuery.Query query) {
            super(query);
        }


        /**
         * Unboxes the Long stored in the first directive, relying on apply having already
         * confirmed the two-term shape.
         */
        public long getIntervalStart() {
            return (Long) getQuery().getFilter().getDirectives().get(0).getValue();
        }

        public long getIntervalStop() {
            return (Long) getQuery().getFilter().getDirectives().get(1).getValue();
        }

    }
}
