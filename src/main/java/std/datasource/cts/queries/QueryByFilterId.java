/*
 * Defines the query for one entry by id. create builds one Is comparison on DTId with no sorting,
 * and mFilter holds the same shape without a value. The access reads the id back from the first
 * directive.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.QueryAccess;

/**
 * The one entry of an id.
 */
public class QueryByFilterId extends AbsBasicQuery<QueryByFilterId.QueryByFilterIdAccess> {
    /**
     * The single-term prototype carries the Finish connector, and isPrototypeOf compares
     * connectors too.
     */
    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTId.class);

    QueryByFilterId() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id id) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTId.class).is(id).finish(),
                DSQuery.SortingBuilder.none());
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected QueryByFilterIdAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterIdAccess(query);
    }

    public static class QueryByFilterIdAccess extends QueryAccess {
        public QueryByFilterIdAccess(DSQuery.Query query) {
            super(query);
        }

        /**
         * Reads directive 0 and casts its value. The cast throws ClassCastException if that value
         * is not an Id.
         */
        public Id getId() {
            return (Id) getQuery().getFilter().getDirectives().get(0).getValue();
        }
    }
}
