/*
 * Query master for the items of one year, grouped by month. create filters on the year. The
 * inherited apply accepts a version-1 query whose filter is a year Is term and whose grouping
 * matches month, and wraps it in NoExtraData. The Asc and Dsc subclasses add a month sorting.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTMonth;
import std.datasource.abstractions.dao.DTYear;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeGroupingTerm;
import std.datasource.cts.QueryAccess;

public class QueryGroupingMonthInYear extends AbsBasicQuery<NoExtraData> {

    QueryGroupingMonthInYear(){

    }

    /**
     * Sorting is left empty here. Subclasses override this method and getSorting together so the
     * query they build fits their own prototype.
     */
    public DSQuery.Query create(DSQuery.Projection projection, long year) {
        return DSQuery.Query.create(
                projection,
                DSQuery.FilterBuilder.declare().where(DTYear.class).is(year).finish(),
                DSQuery.SortingBuilder.none()
        );
    }

    /**
     * Builds a new prototype on each call; it needs one year Is term.
     */
    @Override
    protected PrototypeFilteringTerm getFilter() {

        return PrototypeFilteringTerm
                .fromExpression(DSQuery.FilterComparator.Is,DTYear.class);
    }

    @Override
    protected PrototypeGroupingTerm getGrouping() {
        return PrototypeGroupingTerm
                .create(DTMonth.class);
    }

    @Override
    protected NoExtraData createAccess(DSQuery.Query query) {
        return new NoExtraData(query);
    }


    /**
     * Reads the year back as a Long from the first filter directive.
     */
    public static class QueryGroupingMonthInYearAccess extends QueryAccess {

        public QueryGroupingMonthInYearAccess(DSQuery.Query query) {
            super(query);
        }

        public long getYear() {
            return (Long) getQuery().getFilter().getDirectives().get(0).getValue();
        }
    }

}
