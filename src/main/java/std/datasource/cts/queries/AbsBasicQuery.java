/*
 * Base for query masters that accept a query by matching it against fixed prototypes. Subclasses
 * override the filter, sorting and grouping prototypes they care about and supply createAccess,
 * and apply does the matching. A getter that is not overridden falls back to its none() prototype.
 */
package std.datasource.cts.queries;

import std.Optional;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeGroupingTerm;
import std.datasource.cts.PrototypeSortingTerm;
import std.datasource.cts.QueryAccess;
import std.datasource.cts.QueryMaster;

abstract class AbsBasicQuery<T extends QueryAccess> implements QueryMaster {


    protected PrototypeFilteringTerm getFilter(){
        return PrototypeFilteringTerm.none();
    }

    protected PrototypeSortingTerm getSorting(){
        return PrototypeSortingTerm.none();
    }
    protected PrototypeGroupingTerm getGrouping(){
        return PrototypeGroupingTerm.none();
    }

    /**
     * Checks the version first, then sorting, grouping and filter, and any mismatch yields none.
     * So createAccess only ever sees queries that fit every prototype, and being final, no
     * subclass can skip a check.
     */
    @Override
    final public Optional<T> apply(DSQuery.Query query) {

        if(query.getVersion() != DSQuery.Query.API_VERSION_1){
            return Optional.none();
        }

        if(!getSorting().isPrototypeOf(query.getSorting())){
            return Optional.none();
        }

        if(!getGrouping().isPrototypeOf(query.getGrouping())){
            return Optional.none();
        }

        if(!getFilter().isPrototypeOf(query.getFilter())){
            return Optional.none();
        }

        return Optional.some(createAccess(query));
    }

    protected abstract T createAccess(final DSQuery.Query query);

}
