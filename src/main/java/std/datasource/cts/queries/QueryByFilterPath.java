/*
 * create builds a query whose only filter directive is DTPath is path, with no sorting. mFilter is
 * the matching prototype term that getFilter returns, and createAccess wraps a query in
 * NoExtraData.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Path;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeFilteringTerm;

/**
 * The one entry of a path.
 */
public class QueryByFilterPath extends AbsBasicQuery<NoExtraData> {
    private final PrototypeFilteringTerm mFilter = PrototypeFilteringTerm.fromExpression(DSQuery.FilterComparator.Is, DTPath.class);

    QueryByFilterPath() {
    }

    public DSQuery.Query create(DSQuery.Projection projection, Path path) {
        // VFSUnix reads this path back as directive 0 of the filter, so the filter must keep this
        // single directive.
        return DSQuery.Query.create(projection, DSQuery.FilterBuilder.declare().where(DTPath.class).is(path).finish(),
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
