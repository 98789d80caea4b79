/*
 * Keeps key-value entries in memory for the Session interface. Each entry is a map from field name
 * to value, stored under the lower-cased key in one concurrent map. put replaces an entry, merge
 * adds fields to it, and get wraps the stored field map in an ImplRes whose typed getters cast the
 * looked-up value. Transactions, close and flush do no work, so a write is visible through this
 * instance as soon as the call returns.
 */
package de.brilaro.jkvc.mem;

import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.Field;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.Transaction;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemSession implements Session
{

    /**
     * Maps the lower-cased key to that entry's field map, with initial capacity 100, load factor
     * 0.9 and concurrency level 1. ConcurrentHashMap rejects null keys and values.
     */
    private Map<String, Map<String, Object>> data = new ConcurrentHashMap<String, Map<String, Object>>(100, .9f, 1);

    public MemSession()
    {
    }

    @Override
    public Transaction beginTransaction() throws KVCException
    {
        // Both commit and rollback do nothing, so writes made between them are neither grouped nor
        // undone.
        return new Transaction()
        {

            @Override
            public void commit() throws KVCException
            {

            }

            @Override
            public void rollback() throws KVCException
            {

            }
        };
    }

    /**
     * Builds each entry's field map with initial capacity 20, load factor 0.9 and concurrency
     * level 1.
     */
    private Map<String, Object> cm()
    {
        return new ConcurrentHashMap<String, Object>(20, .9f, 1);
    }

    @Override
    public void put(String key, Entry entry) throws KVCException
    {
        // Keys are lower-cased in put, merge, remove and get, so "User" and "USER" address the
        // same entry. A null key throws NullPointerException here.
        final String lowerKey = key.toLowerCase();
        // A fresh map is built on every put, so fields from any earlier entry under this key are
        // dropped rather than merged.
        final Map<String, Object> values = cm();

        for (Field field : entry.getValues())
        {
            // Field names are stored as given, while ImplRes looks up the lower-cased column. A
            // null generic value throws NullPointerException from the map, and a repeated field
            // name keeps the last value.
            values.put(field.getName(), field.getGenericValue());
        }

        data.put(lowerKey, values);

    }

    @Override
    public void merge(String key, Entry entry) throws KVCException
    {

        final String lowerKey = key.toLowerCase();

        // The stored map is changed in place, so a Result obtained earlier for this key also sees
        // the merged fields. The final put only adds something when the key was new.
        Map<String, Object> values = data.get(lowerKey);
        if (values == null)
        {
            values = cm();
        }

        for (Field field : entry.getValues())
        {
            values.put(field.getName(), field.getGenericValue());
        }

        data.put(lowerKey, values);

    }

    @Override
    public void remove(String key) throws KVCException
    {
        data.remove(key.toLowerCase());
    }

    @Override
    public void removeAll() throws KVCException
    {
        data.clear();
    }

    @Override
    public Result get(String key) throws KVCException
    {
        final String lowerKey = key.toLowerCase();

        // Returns null rather than an empty Result when the key is absent.
        final Map<String, Object> values = data.get(lowerKey);
        if (values == null)
        {
            return null;
        } else
        {
            // The Result holds the stored map itself, so a later merge on this key shows through
            // it. A later put or remove does not, because those replace or drop the map.
            return new ImplRes(lowerKey, values);
        }

    }

    /**
     * Every typed getter lower-cases the column, fetches the value and casts it. A value of
     * another type becomes a KVCException.
     */
    private static class ImplRes implements Result
    {
        private final String id;
        private final Map<String, Object> values;

        public ImplRes(String id, Map<String, Object> values)
        {
            this.id = id;
            this.values = values;
        }

        @Override
        public String getId() throws KVCException
        {
            return id;
        }

        @Override
        public String getString(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                return (String) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            }
        }

        @Override
        public int getInteger(String column) throws KVCException
        {
            // An absent column yields null, and unboxing null throws NullPointerException, which
            // is turned into 0 here. getLong and getDouble return 0 the same way, and getBoolean
            // returns false.
            String lowerKey = column.toLowerCase();
            try
            {
                return (Integer) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            } catch (NullPointerException ex)
            {
                return 0;
            }
        }

        @Override
        public long getLong(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                // The cast does not widen: an Integer 5 stored under this column makes getLong
                // throw KVCException instead of returning 5.
                return (Long) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            } catch (NullPointerException ex)
            {
                return 0;
            }
        }

        @Override
        public float getFloat(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                return (Float) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            }

        }

        @Override
        public double getDouble(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                return (Double) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            } catch (NullPointerException ex)
            {
                return 0;
            }

        }

        @Override
        public byte[] getBytes(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                return (byte[]) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            }

        }

        @Override
        public boolean getBoolean(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                return (Boolean) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            } catch (NullPointerException ex)
            {
                return false;
            }

        }

        @Override
        public Date getDate(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                return (Date) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            }
        }

        @Override
        public Object getObject(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                return values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            }
        }

        @Override
        public InputStream getBinaryStream(String column) throws KVCException
        {
            String lowerKey = column.toLowerCase();
            try
            {
                return (InputStream) values.get(lowerKey);
            } catch (ClassCastException ex)
            {
                throw new KVCException(ex);
            }
        }

        @Override
        public long getBytes(String column, ByteBuffer data) throws KVCException
        {
            throw new NotYetImplementedException();

        }

        @Override
        public long getSize() throws KVCException
        {
            // Counts the entry's fields, not bytes.
            return values.size();
        }

    }

    @Override
    public void close() throws KVCException
    {

    }

    @Override
    public void flush() throws KVCException
    {

    }

    @Override
    public long getSize() throws KVCException
    {
        // Always reports 0, whatever is stored.
        return 0L;
    }

}
