/*
 * Stores key records in one SQLite table, keyed by the Base64 text of a byte-array key, with an
 * optional in-memory cache in front of it. Lookups in get and exists try the cache first and fall
 * back to the table, while insert, update, delete and clear change the cache before the table. SQL
 * statements are compiled on first use and kept in fields for reuse. Cursors behind list and
 * getEmptyList are handed to a shared collector, so close can release them before it closes the
 * database.
 */
package de.brilaro.optiety.nfsSQL;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import de.brilaro.lib.collections.CloseableList;
import de.brilaro.lib.collections.LambdaArrayList;
import de.brilaro.lib.collections.MemCache;
import de.brilaro.lib.sql.BaseSQLiteHelper;
import de.brilaro.lib.sql.CursorAdapter;
import de.brilaro.lib.sql.LazyImmutableCursorList;
import de.brilaro.lib.sql.ManagedCursorCollector;
import de.brilaro.lib.utils.Log;

import java.util.Iterator;

public class KeySQLiteHelper extends BaseSQLiteHelper {
    public static final String TABLE_KEYS = "keytable";
    public static final String COL_KEY    = "ckey";
    /**
     * Projection used only by get; it leaves out the key column because the caller already holds
     * the key bytes.
     */
    private String[]              mColsProjs = {"csize", "cname", "cdata", "coid"};
    private MemCache<byte[], KeyEntity> mMemCache;
    /**
     * Reused one-element selection-argument array for get; it is safe to share only because get is
     * synchronized.
     */
    private String[] mTmp = new String[1];

    /**
     * Column indices for get's projection, -1 until the first query resolves them; later calls
     * reuse them because the projection never changes.
     */
    private int             mIdxSize  = -1;
    private int             mIdxFname = -1;
    private int             mIdxData  = -1;
    private int             mIdxOID   = -1;
    /**
     * Each statement is compiled once, when its method first runs, then rebound on every call.
     */
    private SQLiteStatement stmtInsert;
    private SQLiteStatement stmtUpdate;
    private SQLiteStatement stmtDelete;
    private SQLiteStatement stmtExists;

    public KeySQLiteHelper(Context context, BaseSQLSettings settings) {
        super(context, settings);
        // Cache capacity comes from the settings; clear builds a new cache with the same name and
        // size.
        mMemCache = new MemCache<>("KeySQLite", settings.entityCacheSize);
        mCollector = new ManagedCursorCollector();
    }

    public final static String COL_SIZE  = "csize";
    public final static String COL_FNAME = "cname";
    public final static String COL_DATA  = "cdata";
    public final static String COL_OID  = "coid";
    private ManagedCursorCollector mCollector;

    /**
     * Returns the cached entity when present; otherwise fills result, or a new entity when result
     * is null, from the table, caches it and returns it. Returns null when no row matches or the
     * query yields no cursor.
     */
    public synchronized KeyEntity get(byte[] key, KeyEntity result) {
        KeyEntity entity = getFromCache(key, false);
        if (entity != null) {
            return entity;
        }
        if (result == null) {
            result = new KeyEntity();
        }

        String bs = getKey(key);
        mTmp[0] = bs;

        // The selection compares Base64 text, so the key must be encoded the same way here as in
        // insert.
        Cursor cursor = mDB.query(TABLE_KEYS, mColsProjs, COL_KEY + "=?", mTmp, null, null, null, null);
        if (cursor == null) {
            return null;
        }
        boolean foundAtLeastOne = false;
        try {
            if (mIdxSize == -1) {
                mIdxSize = cursor.getColumnIndexOrThrow(COL_SIZE);
            }
            if (mIdxFname == -1) {
                mIdxFname = cursor.getColumnIndexOrThrow(COL_FNAME);
            }
            if (mIdxData == -1) {
                mIdxData = cursor.getColumnIndexOrThrow(COL_DATA);
            }
            if (mIdxOID == -1) {
                mIdxOID = cursor.getColumnIndexOrThrow(COL_OID);
            }
            // COL_KEY is the primary key, so at most one row matches and the loop body runs zero
            // or one time.
            while (cursor.moveToNext()) {
                foundAtLeastOne = true;
                result.key = key;
                result.dataLength = cursor.getLong(mIdxSize);
                result.filename = cursor.getString(mIdxFname);
                result.data = cursor.getBlob(mIdxData);
                result.oId = cursor.getLong(mIdxOID);

            }
        } finally {
            cursor.close();
        }
        if (!foundAtLeastOne) {
            return null;

        } else {
            // Found rows go into the cache with copy set to true, while insert and update pass
            // false.
            updateCache(result, true);
            return result;
        }
    }

    private synchronized KeyEntity getFromCache(byte[] key, boolean copy) {
        if (!mSettings.entityCacheEnabled) {
            return null;
        }
        return mMemCache.getFromCache(key, copy);
    }

    private synchronized void updateCache(KeyEntity entity, boolean copy) {
        if (entity == null) {
            throw new InternalError();
        }
        if (!mSettings.entityCacheEnabled) {
            return;
        }
        mMemCache.updateCache(entity.key, entity, copy);

    }

    private synchronized void purgeFromCache(byte[] key) {
        if (!mSettings.entityCacheEnabled) {
            return;
        }
        mMemCache.purgeFromCache(key);
    }


    public Iterator<KeyEntity> list() {
        Cursor cursor = mDB.query(TABLE_KEYS, new String[]{COL_KEY, COL_SIZE, COL_FNAME, COL_DATA, COL_OID}, null, null, null, null, null, null);

        final Cursor finalCursor = cursor;
        int ckey = -1;
        int csize = -1;
        int cname = -1;
        int cdata = -1;
        int coid = -1;

        if (cursor != null) {
            ckey = finalCursor.getColumnIndexOrThrow(KeySQLiteHelper.COL_KEY);
            csize = finalCursor.getColumnIndexOrThrow(KeySQLiteHelper.COL_SIZE);
            cname = finalCursor.getColumnIndexOrThrow(KeySQLiteHelper.COL_FNAME);
            cdata = finalCursor.getColumnIndexOrThrow(KeySQLiteHelper.COL_DATA);
            coid = finalCursor.getColumnIndexOrThrow(KeySQLiteHelper.COL_OID);
            mCollector.add(finalCursor);
            // The cursor is moved onto the first row up front, so hasNext only has to check
            // isAfterLast; for an empty table it is already after the last row.
            finalCursor.moveToNext();
        }

        final int keyIdx = ckey;
        final int sizeIdx = csize;
        final int fnameIdx = cname;
        final int dataIdx = cdata;
        final int oidIdx = coid;


        Iterator it = new Iterator<KeyEntity>() {
            private KeyEntity current;

            @Override
            public boolean hasNext() {
                return finalCursor != null && !finalCursor.isClosed() && !finalCursor.isAfterLast();
            }

            @Override
            public KeyEntity next() {
                if (finalCursor == null || finalCursor.isAfterLast()) {
                    throw new InternalError("some flaw");
                }
                current = getCurrentEntry();

                // After the last row is read the cursor is closed, and hasNext then returns false
                // through isClosed.
                if (!finalCursor.moveToNext()) {
                    finalCursor.close();
                }
                return current;
            }

            @Override
            public void remove() {
                if (current != null) {
                    // Removes the entity most recently returned by next, from both the cache and
                    // the table, through delete.
                    KeySQLiteHelper.this.delete(current.key);
                }
            }

            private KeyEntity getCurrentEntry() {
                KeyEntity e = new KeyEntity();
                e.key = getKeyData(finalCursor.getString(keyIdx));
                e.dataLength = finalCursor.getLong(sizeIdx);
                e.filename = finalCursor.getString(fnameIdx);
                e.data = finalCursor.getBlob(dataIdx);
                e.oId = finalCursor.getLong(oidIdx);
                return e;

            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
                if (!finalCursor.isClosed()) {
                    finalCursor.close();
                }
                mCollector.remove(finalCursor);
            }
        };
        return it;

    }

    public synchronized void clear() {
        mDB.execSQL("DELETE from " + TABLE_KEYS);
        // A fresh cache replaces the old one so that no deleted entity can still be served from
        // memory.
        mMemCache = new MemCache<>("KeySQLite", mSettings.entityCacheSize);
    }

    public synchronized boolean delete(byte[] key) {
        // The cache entry is purged before the row is deleted, so get and exists cannot find it in
        // memory afterwards.
        purgeFromCache(key);
        if (stmtDelete == null) {
            stmtDelete = mDB.compileStatement("DELETE FROM " + TABLE_KEYS + " WHERE " + COL_KEY + "=?");
        }
        String bs = getKey(key);
        stmtDelete.bindString(1, bs);
        int res = stmtDelete.executeUpdateDelete();
        stmtDelete.clearBindings();
        // True when at least one row was deleted; a key with no row gives false.
        return (res == 0) ? false : true;

    }

    public synchronized boolean insert(KeyEntity entity) {
        // The cache is updated before the statement runs, with copy set to false.
        updateCache(entity, false);
        if (stmtInsert == null) {
            stmtInsert = mDB.compileStatement("INSERT INTO " + TABLE_KEYS + " ( " + COL_KEY + "," + COL_SIZE + "," + COL_FNAME + "," + COL_DATA + "," + COL_OID + ") VALUES (?,?,?,?,?)");
        }
        String bs = getKey(entity.key);
        stmtInsert.bindString(1, bs);
        stmtInsert.bindLong(2, entity.dataLength);
        if (entity.filename == null) {
            stmtInsert.bindNull(3);
        } else {
            stmtInsert.bindString(3, entity.filename);
        }
        if (entity.data == null) {
            stmtInsert.bindNull(4);
        } else {
            stmtInsert.bindBlob(4, entity.data);
        }
        stmtInsert.bindLong(5, entity.oId);

        long res = stmtInsert.executeInsert();
        stmtInsert.clearBindings();
        // executeInsert returns -1 when the row could not be inserted, which maps to false here.
        return (res == -1) ? false : true;

    }

    public synchronized boolean update(KeyEntity entity) {

        updateCache(entity, false);
        String bs;
        if (stmtUpdate == null) {
            // Placeholder order is size, name, oid, data, then key, which is not insert's order;
            // the bind indices below follow it.
            stmtUpdate = mDB.compileStatement("UPDATE " + TABLE_KEYS + " SET " + COL_SIZE + "=? , " + COL_FNAME + "= ? ," + COL_OID + "= ? ," + COL_DATA + "=? WHERE " + COL_KEY + "=?");
        }
        bs = getKey(entity.key);
        stmtUpdate.bindLong(1, entity.dataLength);
        if (entity.filename == null) {
            stmtUpdate.bindNull(2);
        } else {
            stmtUpdate.bindString(2, entity.filename);
        }

        stmtUpdate.bindLong(3, entity.oId);
        if (entity.data == null) {
            stmtUpdate.bindNull(4);
        } else {
            stmtUpdate.bindBlob(4, entity.data);
        }

        stmtUpdate.bindString(5, bs);

        int res = stmtUpdate.executeUpdateDelete();
        stmtUpdate.clearBindings();
        // False when no row has this key, because UPDATE never inserts.
        return (res == 0) ? false : true;

    }

    @Override
    public synchronized void close() {
        // Cursors held by the collector are closed before the database they read from.
        mCollector.close();
        mDB.close();
    }

    public CloseableList<KeyEntity> getEmptyList() {
        // Selects only rows whose COL_OID equals -1; the argument is bound as text and compared
        // with the integer column.
        Cursor cursor = mDB.query(TABLE_KEYS, new String[]{COL_KEY, COL_SIZE, COL_FNAME, COL_DATA, COL_OID}, COL_OID + "=?", new String[]{"-1"}, null, null, null, null);

        if (cursor == null) {
            // With no cursor the caller still gets an empty list of capacity zero that it can
            // iterate and close.
            return new LambdaArrayList<KeyEntity>(0);
        }
        CloseableList<KeyEntity> list = new LazyImmutableCursorList(cursor, mCollector, new CursorAdapter<KeyEntity>() {
            int ckey;
            int csize;
            int cname;
            int cdata;
            int coid;

            @Override
            public void init(Cursor c) {
                ckey = c.getColumnIndexOrThrow(KeySQLiteHelper.COL_KEY);
                csize = c.getColumnIndexOrThrow(KeySQLiteHelper.COL_SIZE);
                cname = c.getColumnIndexOrThrow(KeySQLiteHelper.COL_FNAME);
                cdata = c.getColumnIndexOrThrow(KeySQLiteHelper.COL_DATA);
                coid = c.getColumnIndexOrThrow(KeySQLiteHelper.COL_OID);
            }

            @Override
            public KeyEntity get(Cursor cursor) {
                KeyEntity e = new KeyEntity();
                e.key = getKeyData(cursor.getString(ckey));
                e.dataLength = cursor.getLong(csize);
                e.filename = cursor.getString(cname);
                e.data = cursor.getBlob(cdata);
                e.oId = cursor.getLong(coid);
                return e;
            }
        });
        return list;
    }

    /**
     * True when the key is cached or its Base64 form matches a row.
     */
    public synchronized boolean exists(byte[] id) {
        KeyEntity entry;
        entry = getFromCache(id, false);
        if (entry != null) {
            return true;
        }
        if (stmtExists == null) {
            stmtExists = mDB.compileStatement("SELECT " + COL_KEY + " FROM " + TABLE_KEYS + " WHERE " + COL_KEY + "=?");
        }
        String bs = getKey(id);
        stmtExists.bindString(1, bs);
        try {
            // simpleQueryForString throws SQLiteDoneException when the query returns no row, and
            // that exception is the not-found signal.
            stmtExists.simpleQueryForString();
            return true;
        } catch (SQLiteDoneException e) {
            return false;
        }
    }

    private String getKey(byte[] k) {
        // Base64.DEFAULT wraps lines and ends with a newline, so stored keys include it; every
        // path must encode through this method to match text exactly.
        return Base64.encodeToString(k, Base64.DEFAULT);
    }

    private byte[] getKeyData(String s) {
        // Inverse of getKey, used to rebuild key bytes from rows in list and getEmptyList.
        return Base64.decode(s, Base64.DEFAULT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // COL_KEY as the TEXT primary key rejects a second row with the same encoded key.
        db.execSQL("CREATE TABLE " + TABLE_KEYS + "(" + COL_KEY + " TEXT PRIMARY KEY, " + COL_SIZE + " INTEGER, " + COL_FNAME + " TEXT, " + COL_OID + " INTEGER, " + COL_DATA + " BLOB" + " )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and recreated, discarding all rows, only when newVersion differs
        // from the configured dbVersion.
        if (newVersion != mSettings.dbVersion) {
            Log.w(getClass(), "Database upgrade from old: " + oldVersion + " to: " + newVersion);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEYS);
            onCreate(db);

        }

    }
}
