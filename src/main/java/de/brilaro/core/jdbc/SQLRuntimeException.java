/*
 * Unchecked wrapper for SQL failures, so callers can carry an SQLException as the cause without
 * declaring it; the four constructors mirror those of RuntimeException.
 */
package de.brilaro.core.jdbc;

public class SQLRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -7439473194347931743L;

    public SQLRuntimeException()
    {
        super();
    }
    
    public SQLRuntimeException(Throwable cause)
    {
        super(cause);
    }
    
    public SQLRuntimeException(String message)
    {
        super(message);
    }
    
    public SQLRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
