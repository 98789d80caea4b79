/*
 * Extends SQLiteOpenHelper with the file name and version taken from a settings object, opens a
 * writable database during construction, and exposes thin transaction calls on that database.
 * close also sets a flag that isClosed reports.
 */
package de.brilaro.lib.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;

public abstract class BaseSQLiteHelper extends SQLiteOpenHelper {

    public static class BaseSQLSettings {
        /**
         * The database name for example 'ps.db'.
         */
        public String dbFilename;
        public int dbVersion = 1;
        public int entityCacheSize = 64 * 1024;
        public boolean entityCacheEnabled = false;
    }

    private static HashSet<String> sOpenDatabases = new HashSet<String>();
    private boolean mClosed;

    protected BaseSQLSettings mSettings;
    protected SQLiteDatabase mDB;

    public BaseSQLiteHelper(Context context, BaseSQLSettings settings) {
        super(context, settings.dbFilename, null, settings.dbVersion);
        mSettings = settings;
        // The superclass constructor has already run when this check throws for a file name found
        // in the static set.
        if (sOpenDatabases.contains(settings.dbFilename)) {
            throw new RuntimeException("is already open: " + settings.dbFilename);
        }
        // getWritableDatabase may run onCreate or onUpgrade for the settings version, so subclass
        // hooks fire here, before the subclass constructor body runs.
        mDB = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        mClosed = true;
        super.close();
    }

    public boolean isClosed() {
        return mClosed;
    }

    public void beginTransaction() {
        mDB.beginTransaction();
    }

    public void endOrRollbackTransaction() {
        // endTransaction commits only if setTransactionSuccessful was called after
        // beginTransaction; otherwise it rolls back.
        mDB.endTransaction();
    }

    public void setTransactionSuccessful() {
        mDB.setTransactionSuccessful();
    }

}
