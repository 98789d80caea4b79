package de.brilaro.core.jdbc.queue;

import de.brilaro.core.concurrent.NamedThreadFactory;
import de.brilaro.core.jdbc.SQLRuntimeException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * JDBC executer which uses a Java concurrent thread pool to start itself.
 * It is a wrapper for running JDBC Call without explicit locking and throwing
 * only SQLRuntimeExceptions. 
 * </p>
 * <p>
 * Since this class supports transactions, there will be no exceptions when locks become abundant 
 * (end start have not the right order) but only a lock of the 
 * current transaction itself (like perform method transaction1, following transaction2,
 * start transaction1 again, stop transaction2 and then stop transaction1). 
 * </p>
 * 
 */
public class JDBCExecutor
{
    /**
     * One worker thread, so all JDBC calls on the connection run strictly one after another.
     */
    private ExecutorService mExecutor;
    /**
     * Reentrant, so a thread holding a transaction can still submit calls without deadlocking on
     * itself.
     */
    private ReentrantLock mLock;
    private Connection mConnection;


    public JDBCExecutor(Connection connection)
    {
        // The thread factory is given the name prefix, normal priority and true; the pool is not
        // shut down in the code here.
        mExecutor = Executors.newFixedThreadPool(1, new NamedThreadFactory("JDBCQueue", Thread.NORM_PRIORITY, true));
        mLock = new ReentrantLock();
        mConnection = connection;
    }
    
    public <Input, E> E execute(final JDBCFunction<Input, E> func, final Input input) throws SQLRuntimeException
    {
        // The lock is taken in the calling thread, not the worker, so calls from other threads
        // wait until an open transaction ends.
        startTransaction();
        try
        {
            return mExecutor.submit(new Callable<E>()
            {
                @Override
                public E call() throws Exception
                {
                    return func.apply(input);
                }
            }).get();
        }
        catch (Exception e)
        {
            // Interruption, execution failures and the function's own exceptions all come out as
            // SQLRuntimeException wrapping the thrown exception.
            throw new SQLRuntimeException(e);   
        }
        finally
        {
            // Unlocks only once per call; with reentrant holds, one nested start stays counted.
            endTransaction();
        }
        
    }
    
    /**
     * 
     * Starts a JDBC executed on the underlying connection.
     * 
     * @param function
     * @return The result of the function executed.
     * @throws SQLRuntimeException
     */
    public <E> E execute(final JDBCFunction<Connection, E> function) throws SQLRuntimeException
    {
        // Runs the function with the shared connection as its input.
        return execute(function, mConnection);
    }
    
    /**
     * Same as {@link JDBCExecutor#execute(JDBCFunction, Object)} but throws an SQLException directly. Don't use
     * this methods.
     */
    public <Input, E> E executeSQL(final JDBCFunction<Input, E> function, Input input) throws SQLException
    {
        try
        {
            return execute(function, input);
        }
        catch (SQLRuntimeException e)
        {
            // The SQL cause ends up two wrappers deep: SQLException around SQLRuntimeException
            // around the original.
            throw new SQLException(e);
        }
    }
    
    /**
     * Same as {@link JDBCExecutor#execute(Callable)} but throws an SQLException directly. Don't use this.
     * @param callable
     * @return result of callable
     * @throws SQLException
     */
    public <E> E executeSQL(final Callable<E> callable) throws SQLException
    {
        // Same locking as execute, but every failure, including interruption, is turned into a
        // checked SQLException.
        startTransaction();
        try
        {
            return mExecutor.submit(callable).get();
        }
        catch (Exception e)
        {
            throw new SQLException(e); 
        }
        finally
        {
            endTransaction();
        } 
    }

    /**
     * Directly executes a {@link Callable}. It blocks the current calling thread
     * until the call has successfully been processed.
     * 
     * This is meant for processing actual JDBC - calls outside a transaction ({@link Connection#setAutoCommit(boolean)}
     * is true.
     * 
     * @throws InterruptedException If waiting for call is interrupted expressly.
     * @throws ExecutionException If the actual processing throws an exception.
     */
    public <E> E execute(Callable<E> callable) throws InterruptedException, ExecutionException
    {
        // Unlike the other variants, the raw InterruptedException and ExecutionException reach the
        // caller.
        startTransaction();
        try
        {
            return mExecutor.submit(callable).get();
        }
        finally
        {
            endTransaction();
        }
    }

    /**
     * Should be called before {@link Connection#setAutoCommit(boolean)} is set to false.
     */
    public void startTransaction()
    {
        // Blocks until no other thread holds a transaction; repeated calls by the same thread add
        // holds that each need an end.
        mLock.lock();
    }
    
    public void endTransaction()
    {
        // Without this check unlock would throw IllegalMonitorStateException for a thread that
        // holds nothing, so extra commit or close calls are harmless.
        if (mLock.isHeldByCurrentThread())
        {
            mLock.unlock();
        }
    }
    
    /**
     * Tells whether the calling thread holds the transaction lock, and so has other threads' calls
     * waiting.
     */
    public boolean holdsTransaction()
    {
        return mLock.isHeldByCurrentThread();
    }

    public static interface JDBCRunnable
    {
        public void run() throws Exception;
    }
}
