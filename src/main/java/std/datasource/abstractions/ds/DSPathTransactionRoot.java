package std.datasource.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Path;

/**
 * Adds a path to the entries a transaction covers.
 */
public interface DSPathTransactionRoot {
    /**
     * Roots accumulate: each call adds one path to those already covered.
     */
    Result<None, DSErr> addRoot(Path path);
}
