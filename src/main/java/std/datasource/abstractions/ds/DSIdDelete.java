package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Deletes an entry, addressed by Id.
 */
public interface DSIdDelete {
    /**
     * Takes a full Id, data source id included, unlike DSPathDelete.
     */
    Result<None, DSErr> delete(Id id);
}
