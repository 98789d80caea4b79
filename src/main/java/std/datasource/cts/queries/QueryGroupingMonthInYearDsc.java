/*
 * Narrows the month-in-year master to month-descending order. create adds that sorting and
 * getSorting requires it, so apply accepts only queries ordered this way.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTMonth;
import std.datasource.abstractions.dao.DTYear;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeSortingTerm;

public final class QueryGroupingMonthInYearDsc extends QueryGroupingMonthInYear {

    QueryGroupingMonthInYearDsc(){

    }

    /**
     * Must stay in step with getSorting, or queries built here would fail the inherited apply.
     */
    @Override
    public DSQuery.Query create(DSQuery.Projection projection, long year) {
        return DSQuery.Query.create(
                projection,
                DSQuery.FilterBuilder.declare().where(DTYear.class).is(year).finish(),
                DSQuery.SortingBuilder.declare().sortBy(DTMonth.class, DSQuery.SortingDirection.Descending).finish()
        );
    }

    @Override
    protected PrototypeSortingTerm getSorting(){
        return PrototypeSortingTerm.create(DTMonth.class, DSQuery.SortingDirection.Descending);
    }

}
