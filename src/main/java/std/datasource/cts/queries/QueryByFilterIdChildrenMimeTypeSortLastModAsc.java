/*
 * Defines the query for the children of a parent id with one mime type, ordered by last
 * modification ascending. create fills two directives joined by and() and adds one ascending
 * DTLastMod sorting. The access is the plain children access, so only the parent id has a typed
 * getter.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.DTParentId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;
import std.datasource.cts.PrototypeSortingTerm;

/**
 * The children of a parent id of one mime type by last modification, Ascending.
 */
public class QueryByFilterIdChildrenMimeTypeSortLastModAsc extends AbsBasicQuery<QueryByFilterIdChildren.QueryByFilterIdChildrenAccess> {
    /**
     * The null placeholders are dropped, because fromExpression keeps only comparator, field type
     * and connector. The shape uses the same builder calls as create, so its connectors are
     * recorded the same way.
     */
    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(
            DSQuery.FilterBuilder.declare().where(DTParentId.class).is(null).and().where(DTMimeType.class).is(null).finish());

    QueryByFilterIdChildrenMimeTypeSortLastModAsc() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Id parentId, DTMimeType.MimeType mimeType) {
        return DSQuery.Query.create(projection,
                DSQuery.FilterBuilder.declare().where(DTParentId.class).is(parentId).and().where(DTMimeType.class).is(mimeType).finish(),
                DSQuery.SortingBuilder.declare().sortBy(DTLastMod.class, DSQuery.SortingDirection.Ascending).finish());
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected PrototypeSortingTerm getSorting() {
        // Creates a new prototype on each call. It matches only a sorting of exactly one
        // directive, DTLastMod Ascending.
        return PrototypeSortingTerm.create(DTLastMod.class, DSQuery.SortingDirection.Ascending);
    }

    @Override
    protected QueryByFilterIdChildren.QueryByFilterIdChildrenAccess createAccess(DSQuery.Query query) {
        return new QueryByFilterIdChildren.QueryByFilterIdChildrenAccess(query);
    }
}
