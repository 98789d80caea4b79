package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Deletes an entry, addressed by Path.
 */
public interface DSPathDelete {
    /**
     * The path is relative to this data source; it holds no data source id.
     */
    Result<None, DSErr> delete(Path path);
}
