/*
 * Fluent builder that collects a JDBC URL, a table name, a byte capacity and a class loader.
 * register then validates them, loads the H2 driver and registers a new JDBCSessionProvider with
 * SessionManager under the given name. configureH2 and configureH2ForSpeed only compose an H2 URL,
 * so whichever of them or setURL is called last decides the URL.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.jkvc.SessionProvider;
import de.brilaro.jkvc.SessionProviderBuilder;

import java.io.File;

public class JDBCSessionProviderBuilder implements SessionProviderBuilder
{
    private ClassLoader classLoader;
    
    private String url;
    
    private String tableName;
    
    private long maxBytes;
    
    public JDBCSessionProviderBuilder configureH2(File url)
    {
        // Resolves the file to an absolute path and appends H2 options selecting the MVStore
        // engine and MVCC.
        setURL("jdbc:h2:" + url.getAbsolutePath() + ";MV_STORE=TRUE;MVCC=TRUE");
        return this;
    }
    
    public JDBCSessionProviderBuilder configureH2ForSpeed(File url)
    {
        // "nio" is separated from the absolute path by a colon.
        setURL("jdbc:h2:nio:" + url.getAbsolutePath() + ";LOG=0;CACHE_SIZE=65536;LOCK_MODE=0;UNDO_LOG=0");
        return this;
    }
    
    public JDBCSessionProviderBuilder setClassLoader(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
        return this;
    }
    
    public JDBCSessionProviderBuilder setURL(String url)
    {
        this.url = url;
        return this;
    }
    
    public JDBCSessionProviderBuilder setTable(String table)
    {
        this.tableName = table;
        return this;
    }
    
    public JDBCSessionProviderBuilder setCapacity(long bytes)
    {
        this.maxBytes = bytes;
        return this;
    }
    
    @Override
    public SessionProvider register(String sessionProviderName) throws KVCException
    {
        // Without an explicit loader, the calling thread's context class loader is used to find
        // the driver.
        if (classLoader == null)
        {
            classLoader = Thread.currentThread().getContextClassLoader();
        }
        
        if (url == null)
        {
            throw new RuntimeException("jdbc url is not set");
        }
        
        if (tableName == null)
        {
            throw new RuntimeException("you have to set a table name");
        }
        
        /* load the H2 driver explicitly */
        try
        {
            // The H2 driver is loaded whatever the URL is; a missing driver surfaces as a
            // RuntimeException wrapping the ClassNotFoundException.
            Class.forName("org.h2.Driver", true, classLoader);
        } catch (ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        
        // maxBytes stays 0 when setCapacity was never called.
        JDBCSessionProvider cache = new JDBCSessionProvider(url, tableName, sessionProviderName, maxBytes);
        
        SessionManager.registerSessionProvider(cache, sessionProviderName);
        return cache;
    }
    
}
