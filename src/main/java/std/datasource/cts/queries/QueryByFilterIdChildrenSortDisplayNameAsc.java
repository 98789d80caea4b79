/*
 * Query master for the children of one parent id, sorted by display name ascending. create builds
 * the query. The inherited apply accepts a version-1 query with a single parent-id Is filter, this
 * sorting and the default grouping, and wraps it in the shared QueryByFilterIdChildrenAccess.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

public final class QueryByFilterIdChildrenSortDisplayNameAsc extends AbsBasicQuery<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {

    private PrototypeFilteringTerm mFilter =
            PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTParentId.class);

    QueryByFilterIdChildrenSortDisplayNameAsc() {

    }

    /**
     * Produces exactly the shape getFilter and getSorting describe, so its output passes apply.
     */
    public DSQuery.Query create(DSQuery.Projection projection, Id id) {

        return DSQuery.Query.create(
                projection,
                DSQuery.FilterBuilder.declare().where(DTParentId.class).is(id).finish(),
                DSQuery.SortingBuilder.declare().sortBy(DTDisplayName.class, DSQuery.SortingDirection.Ascending).finish()
        );
    }

    /**
     * Builds a new prototype on each call, whereas the filter prototype is kept in a field.
     */
    @Override
    protected PrototypeSortingTerm getSorting() {
        return PrototypeSortingTerm.create(DTDisplayName.class, DSQuery.SortingDirection.Ascending);
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected QueryByFilterIdChildren.QueryByFilterIdChildrenAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterIdChildren.QueryByFilterIdChildrenAccess(query);
    }
}
