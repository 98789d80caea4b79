/*
 * create builds a query whose only filter directive is DTParentPath is parent, with no sorting.
 * mFilter is the matching prototype term that getFilter returns, and createAccess wraps a query in
 * NoExtraData.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTParentPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;

/**
 * The children of a parent path, in the data source's own order.
 */
public class QueryByFilterPathChildren extends AbsBasicQuery<NoExtraData> {
    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTParentPath.class);

    QueryByFilterPathChildren() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Path parent) {
        // VFSUnix reads the parent back as directive 0 of the filter and sorts the children
        // itself, since no sorting is requested here.
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTParentPath.class).is(parent).finish(),
                DSQuery.SortingBuilder.none());
    }

    @Override
    protected PrototypeFilteringTerm getFilter() {
        return mFilter;
    }

    @Override
    protected NoExtraData createAccess(DSQuery.Query query) {
        return new NoExtraData(query);
    }
}
