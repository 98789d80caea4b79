/*
 * Hands out JDBCSession objects for one database table, reusing returned sessions and opening new
 * pooled connections when none is free. The first createSession call creates or reads the table,
 * builds schema version 1 and seeds the tracked size from the stored rows. ensureSchema expects
 * its caller to hold the read lock from tableEnter. When it is given field names that the table
 * lacks, it briefly takes the write lock, adds the columns and records a new schema version with a
 * fresh MERGE statement. The session lists and the closed flag are guarded by synchronizing on the
 * provider.
 */
package de.brilaro.jkvc.jdbc;

import de.brilaro.core.jdbc.ConnectionPool;
import de.brilaro.core.jdbc.ConnectionPoolFactory;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.SessionProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCSessionProvider implements SessionProvider
{
    /**
     * Schema versions by number, starting at 1; getSchema looks one up by its number.
     */
    private final Map<Integer, VersionedSchema> versions;
    
    private boolean closed;
    
    /**
     * Newest schema, volatile so ensureSchema can check it without the provider's monitor; null
     * until the first session is created.
     */
    private volatile VersionedSchema lastVersion;
    
    /**
     * The read lock is held for normal table use; the write lock is taken exclusively for schema changes such as
     * adding columns.
     */
    private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    
    /**
     * Running byte total, -1 until createFirstConnection seeds it from calculateSize, later
     * changed through updateTrackedSize and addTrackedSize.
     */
    private final AtomicLong trackedSize = new AtomicLong(-1);
    
    private String url;
    
    private String tableName;
    
    private long capacity;
    
    /**
     * Sessions which are free for reuse and sessions which are currently handed out.
     */
    private List<JDBCSession> freeSessions;
    private List<JDBCSession> inUseSessions;
    
    static class VersionedSchema
    {
        public VersionedSchema(int version, Table table, String sqlMerge)
        {
            super();
            this.version = version;
            this.table = table;
            this.sqlMerge = sqlMerge;
        }
        
        final int version;
        
        final Table table;
        
        final String sqlMerge;
    }
    
    /* reads the table, builds the merge statement and registers a new schema version */
    private void updateSchema(Connection con) throws SQLException
    {
        Table table = Table.create(con, tableName);
        // generate the sqlMerge
        String mergeStr = "MERGE INTO " + tableName + " KEY(id) VALUES (?";
        // Starts at 1 because the opening '?' already covers the first column; a table with id,
        // rowsize and rowlastaccess yields VALUES (?,?,?).
        for (int i = 1; i < table.fields.size(); i++)
        {
            mergeStr += ",?";
        }
        
        mergeStr += ")";
        System.out.println("MERGE STMT: " + mergeStr);
        
        // Version numbers rise by one per call, so the first schema is 1 and each column addition
        // gets the next number.
        int version = 1;
        if (lastVersion != null)
        {
            version = lastVersion.version + 1;
        }
        
        VersionedSchema res = new VersionedSchema(version, table, mergeStr);
        
        versions.put(version, res);
        lastVersion = res;
        
    }
    
    public JDBCSessionProvider(String url, String table, String name, long capacity)
    {
        this.url = url;
        this.tableName = table;
        this.capacity = capacity;
        this.freeSessions = new LinkedList<JDBCSession>();
        this.inUseSessions = new LinkedList<JDBCSession>();
        Logger log = LoggerFactory.getLogger(getClass());
        log.info("created instance {} for {} on {} mapped to {}", toString(), url, table, name);
        
        versions = new HashMap<Integer, JDBCSessionProvider.VersionedSchema>();
        this.pool = ConnectionPoolFactory.create(url, ConnectionPoolFactory.PoolType.SIMPLE);
    }
    
    private ConnectionPool pool;
    
    /* sets up the schema, the first free session and the initial tracked size */
    private void createFirstConnection() throws SQLException
    {
        Connection con = createConnection();
        
        updateSchema(con);
        
        // The connection used to read the schema becomes the first free session, and that
        // session's size calculation seeds trackedSize.
        JDBCSession sess = new JDBCSession(this, con, tableName);
        trackedSize.set(sess.calculateSize());
        freeSessions.add(sess);
    }
    
    @Override
    public void flush() throws KVCException
    {
        // Borrows a session from this provider and closes it even when flush fails.
        JDBCSession sess = createSession();
        try
        {
            sess.flush();
        } finally
        {
            sess.close();
        }
    }
    
    long getTrackedSize()
    {
        return trackedSize.get();
    }
    
    void updateTrackedSize(long size)
    {
        trackedSize.set(size);
    }
    
    void addTrackedSize(long delta)
    {
        trackedSize.addAndGet(delta);
    }
    
    public String getTableName()
    {
        return tableName;
    }
    
    long getCapacity()
    {
        return capacity;
    }
    
    void tableEnter()
    {
        rwLock.readLock().lock();
    }
    
    void tableLeave()
    {
        rwLock.readLock().unlock();
    }
    
    void tableCriticalEnter()
    {
        rwLock.writeLock().lock();
    }
    
    void tableCriticalLeave()
    {
        rwLock.writeLock().unlock();
    }
    
    /**
     * Precondition: the caller holds the read lock. A ReentrantReadWriteLock cannot upgrade a read
     * lock to the write lock, so the read lock is released first. This opens a gap in which
     * another thread may add the same columns, which is why the check is repeated under the write
     * lock.
     */
    VersionedSchema ensureSchema(Connection con, List<Field> fields) throws SQLException
    {
        if (!isSchemaValid(fields, lastVersion))
        {
            // upgrade to write access and check again
            tableLeave();
            tableCriticalEnter();
            
            try
            {
                if (!isSchemaValid(fields, lastVersion))
                {
                    Logger log = LoggerFactory.getLogger(getClass());
                    log.info("adding cols...{}", this);
                    List<Field> missing = getMissingFields(fields, lastVersion);
                    for (Field fld : missing)
                    {
                        Table.addColumn(con, tableName, fld);
                    }
                    
                    updateSchema(con);
                }
                return lastVersion;
            } finally
            {
                // The read lock is taken again before the write lock is released, a downgrade the
                // lock permits, so the caller still holds the read lock on return.
                tableEnter();
                tableCriticalLeave();
            }
        } else
        {
            return lastVersion;
        }
    }
    
    private boolean isSchemaValid(List<Field> fields, VersionedSchema ver)
    {
        // A null list from getMissingFields means nothing is missing, which also covers a null
        // fields list.
        return getMissingFields(fields, ver) == null;
    }
    
    /**
     * Compares each field name with the column names of the newest schema and collects the absent
     * fields; returns null rather than an empty list when none are missing.
     */
    private List<Field> getMissingFields(List<Field> fields, VersionedSchema ver)
    {
        if (fields == null)
            return null;
        
        List<Field> nmissing = null;
        int len = fields.size();
        for (int i = 0; i < len; i++)
        {
            Field f = fields.get(i);
            
            if (!lastVersion.table.fields.containsKey(f.getName()))
            {
                if (nmissing == null)
                {
                    nmissing = new ArrayList<Field>();
                }
                nmissing.add(f);
            }
        }
        return nmissing;
    }
    
    VersionedSchema getSchema(int version)
    {
        return versions.get(version);
    }
    
    @Override
    public void close() throws KVCException
    {
        // Destroys in-use sessions as well as free ones; after this, every createSession call
        // throws.
        synchronized (this)
        {
            closed = true;
            for (JDBCSession c : freeSessions)
            {
                c.destroy();
            }
            for (JDBCSession c : inUseSessions)
            {
                c.destroy();
            }
            
            freeSessions.clear();
            inUseSessions.clear();
        }
    }
    
    @Override
    public JDBCSession createSession() throws KVCException
    {
        try
        {
            synchronized (this)
            {
                if (closed)
                {
                    throw new KVCException("already closed");
                }
                
                // The first call lazily creates the table and schema, so the provider does no
                // database work until a session is requested.
                if (lastVersion == null)
                {
                    createFirstConnection();
                }
                
                JDBCSession s = null;
                if (freeSessions.size() > 0)
                {
                    // Free sessions are taken from the head of the list and returnSession appends
                    // to it, so reuse is first in, first out.
                    s = freeSessions.remove(0);
                } else
                {
                    Connection c = createConnection();
                    s = new JDBCSession(this, c, tableName);
                }
                
                inUseSessions.add(s);
                return s;
            }
        } catch (SQLException e)
        {
            throw new KVCException(e);
        }
    }
    
    /* takes a connection from the pool */
    private Connection createConnection() throws SQLException
    {
        return pool.getConnection();
    }
    
    /**
     * Moves a session from the in-use list back to the free list, where the next createSession
     * will pick it up.
     */
    void returnSession(JDBCSession sess)
    {
        synchronized (this)
        {
            inUseSessions.remove(sess);
            freeSessions.add(sess);
        }
    }
    
}
