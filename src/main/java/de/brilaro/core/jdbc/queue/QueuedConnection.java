/*
 * Presents one shared JDBC connection as a Connection whose delegate calls run one at a time on
 * the JDBCExecutor's single worker thread, while the calling thread holds the executor's reentrant
 * lock until the call returns. Turning autocommit off keeps one extra hold on that lock until
 * commit, rollback, close or setAutoCommit(true) releases it, so calls from other threads block
 * for the whole transaction. mLastAutocommit mirrors the delegate's autocommit state and decides
 * whether a hold is taken or released. Statements and blobs created here are wrapped with the same
 * executor, so their later calls go through the same queue and lock.
 */
package de.brilaro.core.jdbc.queue;

import de.brilaro.core.lang.NotYetImplementedException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class QueuedConnection implements Connection
{
    /**
     * Shared with the pool and with every wrapped statement and blob; its worker thread runs the
     * delegate calls and its lock serves as the transaction lock.
     */
    private JDBCExecutor mExec;
    /**
     * The wrapped connection; apart from the constructor's read it is only used inside tasks
     * running on the worker thread.
     */
    private Connection mDelegate;
    /**
     * True means no transaction is open and no extra hold is kept. False means the thread that
     * turned autocommit off still holds the lock once. switchAutoCommit changes it before the
     * delegate call, commit and rollback after it.
     */
    private boolean mLastAutocommit;
    
    /**
     * Package-private; the autocommit read runs directly on the calling thread, not through the
     * executor, and only seeds mLastAutocommit.
     */
    QueuedConnection(JDBCExecutor exec, Connection delegate) throws SQLException
    {
        mExec = exec;
        mDelegate = delegate;
        mLastAutocommit = mDelegate.getAutoCommit();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        check();
        // The delegate statement is created on the worker thread and wrapped, so its later calls
        // also go through the queue. A delegate failure arrives as an SQLException whose cause is
        // the ExecutionException from the executor.
        return mExec.executeSQL(new Callable<Statement>()
        {
            @Override
            public Statement call() throws Exception
            {
                return new QueuedStatement(mExec, QueuedConnection.this, mDelegate.createStatement());
            }
        });
    }

    @Override
    public PreparedStatement prepareStatement(final String sql) throws SQLException
    {
        check();
        // Same pattern as createStatement: the delegate prepares the SQL on the worker thread and
        // the result is wrapped with this connection and the shared executor.
        return mExec.executeSQL(new Callable<PreparedStatement>()
        {
            @Override
            public PreparedStatement call() throws Exception
            {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate.prepareStatement(sql));
            }
        });
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public String nativeSQL(String sql) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    /**
     * Example, starting with autocommit on: setAutoCommit(false) takes hold 1 here,
     * switchAutoCommit takes hold 2, executeSQL goes to 3 and back to 2, and the finally block
     * leaves 1. The caller therefore returns still owning the lock.
     */
    @Override
    public void setAutoCommit(final boolean autoCommit) throws SQLException
    {
        check();

        // The flag is read and changed only under the transaction lock, so a thread waits until
        // another thread's transaction has ended before it sees the flag.
        mExec.startTransaction();
        try
        {
            switchAutoCommit(autoCommit);
        }
        finally
        {
            mExec.endTransaction();
        }
    }

    /**
     * Runs with the lock already held by setAutoCommit. Example, starting with autocommit off: the
     * count enters at 2 (the transaction's hold plus setAutoCommit's), endTransaction drops it to
     * 1, executeSQL goes to 2 and back to 1, and setAutoCommit's finally reaches 0.
     */
    private void switchAutoCommit(final boolean autoCommit) throws SQLException
    {
        // short cut if nothing has changed
        if(mLastAutocommit == autoCommit)
            return;
        
        // This extra hold is the one that outlives setAutoCommit and keeps other threads out until
        // the transaction ends.
        if (mLastAutocommit) // currently no transaction -> new enters new transactional state
        {
            mLastAutocommit = autoCommit;
            mExec.startTransaction();
        }
        else 
        {
            // Turning autocommit on releases the transaction's hold before the delegate call; the
            // hold taken by setAutoCommit is released after it.
            mLastAutocommit = autoCommit;
            mExec.endTransaction();
        }
        // The delegate's autocommit is switched on the worker thread. If this call throws,
        // mLastAutocommit and the lock hold have already been changed.
        mExec.executeSQL(new Callable<Void>()
        {

            @Override
            public Void call() throws Exception
            {
                mDelegate.setAutoCommit(autoCommit);
                return null;
            }
        });
        
    }

    /**
     * Asks the delegate on the worker thread instead of returning mLastAutocommit.
     */
    @Override
    public boolean getAutoCommit() throws SQLException
    {
        check();
        return mExec.executeSQL(new Callable<Boolean>()
        {
            @Override
            public Boolean call() throws Exception
            {
                return mDelegate.getAutoCommit();
            }
        });
    }

    /**
     * Example: after setAutoCommit(false) the caller holds the lock once; executeSQL goes to 2 and
     * back to 1, and endTransaction reaches 0, so threads waiting on the executor continue. With
     * autocommit already on, only endTransaction runs, and it does nothing unless the current
     * thread holds the lock.
     */
    @Override
    public void commit() throws SQLException
    {
        check();
        // Inside a transaction the delegate commits under the lock and autocommit is switched
        // back on, so the tracked flag matches the released lock.
        if (!mLastAutocommit)
        {
            mExec.executeSQL(new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    // Both calls run in one task on the worker thread, so no other queued call can
                    // run between the commit and the return to autocommit.
                    mDelegate.commit();
                    mDelegate.setAutoCommit(true);
                    return null;
                }
            });
            // If executeSQL throws, this line and endTransaction are skipped, so the flag stays
            // false and the caller keeps its hold.
            mLastAutocommit = true;
        }
        mExec.endTransaction();
        // afterwards this method releases the current transaction lock
    }

    /**
     * Follows the same hold-count sequence as commit, with the delegate rolled back instead of
     * committed before autocommit is switched back on.
     */
    @Override
    public void rollback() throws SQLException
    {
        check();
        // Inside a transaction the delegate rolls back under the lock and autocommit is switched
        // back on, so the tracked flag matches the released lock.
        if (!mLastAutocommit)
        {
            mExec.executeSQL(new Callable<Void>()
            {
                @Override
                public Void call() throws Exception
                {
                    mDelegate.rollback();
                    mDelegate.setAutoCommit(true);
                    return null;
                }
            });
            // Set only after the delegate call returns; a failure leaves the flag false and the
            // caller still holding the lock.
            mLastAutocommit = true;
        }
        mExec.endTransaction();
        // afterwards this method releases the current transaction lock
    }

    /**
     * Releases at most one hold, and only if the current thread owns the lock. The delegate is not
     * committed, rolled back or closed here, and mLastAutocommit is not changed.
     */
    @Override
    public void close() throws SQLException
    {
        // in order to get some security reliably end the transaction automatically
        mExec.endTransaction();
        // we close the instance in the end section
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void setCatalog(String catalog) throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public String getCatalog() throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException
    {
        check();
        // the isolation level is not forwarded to the delegate
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void setHoldability(int holdability) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public int getHoldability() throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    /**
     * Wrapped like the single-argument version; the delegate gets the SQL, the result set type and
     * the concurrency.
     */
    @Override
    public PreparedStatement prepareStatement(final String sql, final int resultSetType, final int resultSetConcurrency, int resultSetHoldability)
                    throws SQLException
    {
        check();
        return mExec.executeSQL(new Callable<PreparedStatement>()
        {
            @Override
            public PreparedStatement call() throws Exception
            {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate.prepareStatement(sql, resultSetType,
                                resultSetConcurrency));
            }
        });
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
                    throws SQLException
    {
        check();
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public PreparedStatement prepareStatement(final String sql, final int autoGeneratedKeys) throws SQLException
    {
        check();
        return mExec.executeSQL(new Callable<PreparedStatement>()
        {
            @Override
            public PreparedStatement call() throws Exception
            {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate.prepareStatement(sql, autoGeneratedKeys));
            }
        });
    }

    /**
     * As above, with the column indexes handed to the delegate.
     */
    @Override
    public PreparedStatement prepareStatement(final String sql, final int[] columnIndexes) throws SQLException
    {
        check();
        return mExec.executeSQL(new Callable<PreparedStatement>()
        {
            @Override
            public PreparedStatement call() throws Exception
            {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate.prepareStatement(sql, columnIndexes));
            }
        });
    }

    /**
     * As above, with the column names handed to the delegate.
     */
    @Override
    public PreparedStatement prepareStatement(final String sql, final String[] columnNames) throws SQLException
    {
        check();
        return mExec.executeSQL(new Callable<PreparedStatement>()
        {
            @Override
            public PreparedStatement call() throws Exception
            {
                return new QueuedPreparedStatement(mExec, QueuedConnection.this, mDelegate.prepareStatement(sql, columnNames));
            }
        });
    }

    @Override
    public Clob createClob() throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    /**
     * The delegate blob is created on the worker thread, and QueuedBlob gets the shared executor
     * but no reference to this connection.
     */
    @Override
    public Blob createBlob() throws SQLException
    {
        check();
        
        return mExec.executeSQL(new Callable<Blob>()
        {
            @Override
            public Blob call() throws Exception
            {
                return new QueuedBlob(mExec, mDelegate.createBlob());
            }
        });
    }

    @Override
    public NClob createNClob() throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        check();
        
        throw new NotYetImplementedException(); // TODO
    }

    /**
     * Uses execute(JDBCFunction), which applies the function to the connection the executor was
     * built with and wraps any failure in an unchecked SQLRuntimeException instead of an
     * SQLException.
     */
    @Override
    public boolean isValid(final int timeout) throws SQLException
    {
        check();
        return mExec.execute(new JDBCFunction<Connection, Boolean>()
        {
            @Override
            public Boolean apply(Connection result) throws Exception
            {
                return result.isValid(timeout);
            }
        });
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return false; // TODO
    }

    /**
     * Although declared to throw SQLClientInfoException, a failure on the worker thread reaches
     * the caller as SQLRuntimeException through execute.
     */
    @Override
    public void setClientInfo(final String name, final String value) throws SQLClientInfoException
    {
        check();
        mExec.execute(new JDBCFunction<Connection, Void>()
        {
            @Override
            public Void apply(Connection result) throws Exception
            {
                result.setClientInfo(name, value);
                return null;
            }
        });
    }

    /**
     * Same path as the single-property version, with the whole Properties object passed on.
     */
    @Override
    public void setClientInfo(final Properties properties) throws SQLClientInfoException
    {
        check();
        mExec.execute(new JDBCFunction<Connection, Void>()
        {
            @Override
            public Void apply(Connection result) throws Exception
            {
                result.setClientInfo(properties);
                return null;
            }
        });
    }

    /**
     * Read on the worker thread; failures arrive as SQLRuntimeException, not SQLException.
     */
    @Override
    public String getClientInfo(final String name) throws SQLException
    {
        check();
        return mExec.execute(new JDBCFunction<Connection, String>()
        {
            @Override
            public String apply(Connection result) throws Exception
            {
                return result.getClientInfo(name);
            }
        });
    }

    /**
     * Same path as the named lookup, returning the connection's full client info.
     */
    @Override
    public Properties getClientInfo() throws SQLException
    {
        check();
        return mExec.execute(new JDBCFunction<Connection, Properties>()
        {
            @Override
            public Properties apply(Connection result) throws Exception
            {
                return result.getClientInfo();
            }
        });
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        check();        
        throw new NotYetImplementedException();
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        check();        
        throw new NotYetImplementedException();
    }
    
    @Override
    public void setSchema(String schema) throws SQLException
    {
        throw new NotYetImplementedException(); // TODO
        
    }

    @Override
    public String getSchema() throws SQLException
    {
        throw new NotYetImplementedException(); // TODO
        
    }

    @Override
    public void abort(Executor executor) throws SQLException
    {
        throw new NotYetImplementedException(); // TODO
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        throw new NotYetImplementedException(); // TODO
        
    }

    @Override
    public int getNetworkTimeout() throws SQLException
    {
        throw new NotYetImplementedException(); // TODO
        
    }
    
    
    private boolean virtuallyClosed;
    private void check()
    {
    }

}
