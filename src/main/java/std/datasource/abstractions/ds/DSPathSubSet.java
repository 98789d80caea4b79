package std.datasource.abstractions.ds;

import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.Path;

/**
 * Offers a directory as a data source of its own, under a new id, whose root is that directory.
 */
public interface DSPathSubSet {
    /**
     * dataSourceId names the new data source; root becomes its empty path.
     */
    Result<DataSource, DSErr> subset(String dataSourceId, Path root);
}
