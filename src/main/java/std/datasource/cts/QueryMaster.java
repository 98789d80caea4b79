package std.datasource.cts;

import std.Optional;
import std.datasource.abstractions.ds.DSQuery;

/**
 * Recognizes one shape of query and gives typed access to its values.
 */
public interface QueryMaster {
    /**
     * The access to the query's values, or none when the query has another shape.
     */
    Optional<? extends QueryAccess> apply(DSQuery.Query query);
}
