/*
 * Same children-of-a-path query as QueryByFilterPathChildren, but its sorting prototype requires
 * last-modified ascending, so only queries sorted that way match.
 */
package std.datasource.cts.queries;

import std.datasource.abstractions.dao.DTLastMod;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.PrototypeSortingTerm;

public class QueryByFilterPathChildrenLastModAsc extends QueryByFilterPathChildren {

    @Override
    protected PrototypeSortingTerm getSorting() {
        return PrototypeSortingTerm.create(DTLastMod.class, DSQuery.SortingDirection.Ascending);
    }
}
