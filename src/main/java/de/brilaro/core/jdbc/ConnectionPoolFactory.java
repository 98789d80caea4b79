/*
 * Maps a PoolType to a new ConnectionPool for the given URL, with SIMPLE giving
 * ConnectionPoolSimple and SINGLE_THREAD_QUEUE giving ConnectionPoolQueue.
 */
package de.brilaro.core.jdbc;

import de.brilaro.core.jdbc.queue.ConnectionPoolQueue;
import de.brilaro.core.jdbc.simplepool.ConnectionPoolSimple;

public class ConnectionPoolFactory
{
    public enum PoolType
    {
        SIMPLE,
        SINGLE_THREAD_QUEUE;
    }
    
    private ConnectionPoolFactory()
    {
    }
    
    public static ConnectionPool create(String url, PoolType type)
    {
        switch (type)
        {
            case SIMPLE:
                return new ConnectionPoolSimple(url);
            case SINGLE_THREAD_QUEUE:
                return new ConnectionPoolQueue(url);
        }
        // Reached only by a PoolType constant that has no case above; a null type fails earlier,
        // in the switch.
        throw new InternalError();
    }
}
