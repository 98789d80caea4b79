package std.datasource.cts;

import std.datasource.abstractions.ds.DSQuery;

/**
 * Typed access to the values of a query that a QueryMaster recognized.
 */
public class QueryAccess {
    /**
     * Kept as given; subclass getters read its directive values by position.
     */
    private final DSQuery.Query mQuery;

    public QueryAccess(DSQuery.Query query) {
        mQuery = query;
    }

    public DSQuery.Query getQuery() {
        return mQuery;
    }
}
