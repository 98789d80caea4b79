package std.vfs.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * A DataSource supports this, if it needs to provides a way to properly
 * destroy and release all resources associated with it.
 */
public interface DSAbstractionDestroy {
    
    /**
     * Releases all resources associated with the data source.
     */
    Result<None, DSErr> destroy();
    
}
