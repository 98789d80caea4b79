/*
 * Defines the query for the children of a parent id ordered by last modification descending. It
 * uses a single Is filter on DTParentId and one descending DTLastMod sorting. The filter prototype
 * lives in a field and the sorting prototype is created per call, and the shared children access
 * returns the parent id.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The children of a parent id by last modification, Descending.
 */
public class QueryByFilterIdChildrenSortLastModDsc extends AbsBasicQuery<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {
    /**
     * The single-term prototype carries the Finish connector, which isPrototypeOf compares along
     * with comparator and field type.
     */
    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTParentId.class);

    QueryByFilterIdChildrenSortLastModDsc() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id parentId) {
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parentId).finish(),
                DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Descending).finish());
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected PrototypeSortingTerm getSorting() {
        // Requires exactly one sort directive, DTLastMod Descending. The ascending variant's
        // sorting therefore never matches here.
        return PrototypeSortingTerm.create(DTLastMod.class, DSQuery.SortingDirection.Descending);
    }

    @Override
    protected QueryByFilterIdChildren.QueryByFilterIdChildrenAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterIdChildren.QueryByFilterIdChildrenAccess(query);
    }
}
