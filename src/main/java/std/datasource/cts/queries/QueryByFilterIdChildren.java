/*
 * Defines the query for the children of a parent id: one Is comparison on DTParentId and no
 * sorting. Its access type is also used by the sorted and mime-type variants in this package,
 * whose filters all start with the parent id directive.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.QueryAccess;

/**
 * The children of a parent id, in the data source's own order.
 */
public class QueryByFilterIdChildren extends AbsBasicQuery<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {
    /**
     * The prototype carries the Finish connector, and isPrototypeOf compares connectors as well as
     * comparator and field type.
     */
    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTParentId.class);

    QueryByFilterIdChildren() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id parentId) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parentId).finish(),
                DSQuery.SortingBuilder.none());
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected QueryByFilterIdChildrenAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterIdChildrenAccess(query);
    }

    public static class QueryByFilterIdChildrenAccess extends QueryAccess {
        public QueryByFilterIdChildrenAccess(DSQuery.Query query) {
            super(query);
        }

        /**
         * The value of the parent id directive, which every shape of this family starts with.
         */
        public Id getParentId() {
            // The cast throws ClassCastException if the value is not an Id, and get(0) throws when
            // the filter has no directives.
            return (Id) getQuery().getFilter().getDirectives().get(0).getValue();
        }
    }
}
