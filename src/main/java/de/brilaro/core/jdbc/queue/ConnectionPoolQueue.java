package de.brilaro.core.jdbc.queue;

import de.brilaro.core.jdbc.ConnectionPool;
import de.brilaro.core.jdbc.SQLRuntimeException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * <p>
 * Single threaded queue system for vendors with thread blocking JDBC implementations as like derby.
 * </p>
 * <p>
 * In order to get it safe check every single statement. Not all methods have been checked if they can introduce
 * data racing.
 * </p>
 * <p>
 * Regarding the SQL Live Cycle documentation
 * (<a>http://docs.oracle.com/javase/tutorial/jdbc/basics/processingsqlstatements.html</a>) we try to close
 * everything auto closable as soon as possible. The Statement is responsible for this so it can clean up
 * its related ResultSet. All that not yet closed will also be cleared when closing the actual connection instance.
 * Since we wrap one Connection instance we may later be safe here. 
 * </p>
 *
 */
public class ConnectionPoolQueue implements ConnectionPool
{
    /**
     * The single driver connection is shared by every caller; the pool never opens a second one.
     */
    private String url;
    private JDBCExecutor exec;

    private Connection connection;
    private QueuedConnection queue;
    
    public ConnectionPoolQueue(String url)
    {
        this.url = url;
        try
        {
            // A connect failure is rethrown unchecked, so constructing the pool can fail without a
            // checked exception.
            connection = DriverManager.getConnection(url);
            exec = new JDBCExecutor(connection);
            // The queue wrapper reads autocommit from the connection right away, so the connection
            // must already be open here.
            queue = new QueuedConnection(exec, connection);
        }
        catch (SQLException e)
        {
            throw new SQLRuntimeException(e);
        }
    }

    @Override
    public String getURL()
    {
        return url;
    }

    @Override
    public void dispose()
    {
        try
        {
            // The close runs on the executor thread, so it waits behind any queued work and for
            // the transaction lock of other threads.
            exec.executeSQL(new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    connection.close();
                    return null;
                }
            });
        }
        catch (Exception e)
        {
            // Failures are wrapped once more, so the SQL cause sits two levels below this
            // exception.
            throw new RuntimeException(e);
        }        
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        // Every caller gets the same wrapper instance, so concurrent callers share one transaction
        // state.
        return queue;
    }

}
