package std.datasource.cts.queries;

import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.QueryAccess;

/**
 * The access of a query whose values need no typed getter.
 */
public class NoExtraData extends QueryAccess {
    /**
     * For shapes whose values are read straight from getQuery().
     */
    public NoExtraData(DSQuery.Query query) {
        super(query);
    }
}
