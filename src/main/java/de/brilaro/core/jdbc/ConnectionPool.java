package de.brilaro.core.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Pool of JDBC connections bound to one URL; dispose ends the pool, and getConnection hands out
 * connections whose close returns them to it.
 */
public interface ConnectionPool
{
    String getURL();
    void dispose();

    /**
     * Returns a connection which has (presumably) autocommit disabled.
     * Contrary to the standard behavior of {@link java.sql.Connection#close()}, this close
     * does release the set autocommit state and provides an implicit {@link java.sql.Connection#commit()} 
     * before releasing it to the pool.
     * @return a database connection
     * @throws SQLException
     */
    // TODO consider whether this is wise, because both methods (close and commit) will never be executed
    // and this is easy to mess up.
    Connection getConnection() throws SQLException;
}
