package std.vfs.abstractions.ds;

import std.None;
import std.Result;
import std.datasource.DSErr;

/**
 * A DataSource supports this, if it is possible for the
 * implementation to log out and invalidate the current token, which
 * represents the basic-authentication.
 */
public interface DSAbstractionLogout {
    
    /**
     * Invalidates the current token obtained by authentication.
     */
    Result<None, DSErr> logout();



}
