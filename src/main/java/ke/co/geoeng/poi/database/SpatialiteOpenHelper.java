/*
 * Manages one SpatiaLite connection for a database file under the app's external files directory,
 * in the manner of Android's SQLiteOpenHelper. The constructor opens the file and applies an
 * optional key. It then compares the stored schema version with the requested one to call the
 * subclass's onCreate or onUpgrade, records the new version, and installs itself as the busy
 * handler. The insert, update and delete helpers build SQL from ContentValues and run it on the
 * shared handle, while execSelectSql copies query results into a MatrixCursor. begin, commit and
 * rollback track one flat transaction in the intrans flag, and setReadOnly or getConnection
 * replace the handle with one opened in the other mode.
 */
package ke.co.geoeng.poi.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import jsqlite.BusyHandler;
import jsqlite.Database;
import jsqlite.TableResult;

import ke.co.geoeng.poi.callback.PoiCallback;
import ke.co.geoeng.poi.common.Constants;

public abstract class SpatialiteOpenHelper implements BusyHandler {


    /**
     * Start time in milliseconds of the current busy episode; busyWait and busyNoWait both reset
     * it when the retry count is 1 or less, and measure timeout from it.
     */
    private long busyStart;
    private final String TAG = "SpatialiteOpenHelper";
    protected String name = null;
    private String dbfile = null;
    private SpatialiteDatabase database = null;
    protected boolean autocommit = true;
    /**
     * True only between a BEGIN issued by begin and the matching commit or rollback; SQL run
     * directly on the handle from getSQLiteDatabase does not change it.
     */
    protected boolean intrans = false;
    /**
     * Busy retry window in milliseconds, so retries stop after about 16.7 minutes (1000000 /
     * 60000).
     */
    protected int timeout = 1000000;
    /**
     * Set from the constructor's prefs argument: true when it starts with j or J, false when it is
     * null.
     */
    protected boolean useJulian = false;
    /**
     * Mode of the current handle; it starts false, so the constructor opens read-write with
     * create.
     */
    private boolean readonly = false;
    protected String enc;


    protected String vfs;


    /**
     * Any jsqlite or IO failure closes the partly opened handle and is rethrown as a
     * jsqlite.Exception carrying the original text; if that close itself fails, the close error is
     * thrown instead.
     */
    public SpatialiteOpenHelper(Context context,String name, int version, String enc,String key,String prefs,String vfs)
            throws jsqlite.Exception {
        try {
            this.name = name;
            // The path is resolved first, so a failure to create the parent directory ends
            // construction here as an IOException.
            dbfile =  getDatabaseFile(name,context).getAbsolutePath();
            this.enc = enc;
            this.vfs = vfs;

            database = open(readonly);
            // The key is applied before onCreate or onUpgrade run, so both see the keyed database.
            if (key != null && key.length() > 0) {
                database.key(key);
            }

            // The version lives under one preferences file and key for every helper instance,
            // whatever its name, and -1 means none is stored. E.g. stored 2, requested 3:
            // onUpgrade(db, 2, 3) runs, then 3 is stored. Equal versions skip both callbacks.
            int currentVersion = getCurrentVersion(context);
            if (currentVersion == -1) {
                onCreate(database);
                Log.w(TAG, "Spatialite first installation, database created.");
            } else if (currentVersion != version) {
                Log.w(TAG, "UPDATE DATABASE");
                onUpgrade(database, currentVersion, version);
                Log.w(TAG, "Spatialite update installation from version [" + currentVersion + "] to [ "+ version + " ].");
            }

            // Written only after the callbacks return, so an exception from onCreate or onUpgrade
            // leaves the old value and the callback runs again on the next construction; apply()
            // writes asynchronously.
            updateVersion(version, context);
            // This helper's busy handler is not installed while onCreate or onUpgrade run.
            database.busy_handler(this);
            useJulian = (prefs == null ? false : (prefs
                    .startsWith("j") || prefs.startsWith("J")));
        } catch (jsqlite.Exception|IOException e) { // error occurred
            if (database != null)
                try {
                    database.close();
                } catch (jsqlite.Exception e1) {
                    throw new jsqlite.Exception(e1.getMessage());
                }
            throw new jsqlite.Exception(e.toString());
        }

    }


    /**
     * Returns true while no more than timeout ms have passed since the episode began, calling
     * db.wait(100) before each retry; false when db is null or the window is over. E.g. count 1 at
     * t=0 sets busyStart, and count 5 at t=400 still retries.
     */
    private boolean busyWait(SpatialiteDatabase db, int count) {
        boolean retry = false;
        if (count <= 1)
            busyStart = System.currentTimeMillis();
        if (db != null) {
            if (System.currentTimeMillis() - busyStart <= timeout) {
                db.wait(100);
                retry = true;
            }
        }
        return retry;
    }

    /**
     * Called by jsqlite when a table is locked; returning true asks it to retry the statement,
     * false lets it fail as busy.
     */
    @Override
    public boolean busy(String table, int count) {
        return busyWait(database, count);
    }

    /**
     * Same timeout check as busyWait, but returns at once without waiting between attempts.
     */
    protected boolean busyNoWait(SpatialiteDatabase db, int count) {
        boolean retry = false;
        if (count <= 1)
            busyStart = System.currentTimeMillis();
        if (db != null) {
            if (System.currentTimeMillis() - busyStart <= timeout) {
                retry = true;
            }
        }
        return retry;
    }


    private SpatialiteDatabase open(boolean readonly) throws jsqlite.Exception {
        int count = 0;
        SpatialiteDatabase db = null;
        try {
            db = new SpatialiteDatabase();
            // Read-only mode omits CREATE, so a missing file fails here instead of being created.
            db.open(dbfile, (readonly ? jsqlite.Constants.SQLITE_OPEN_READONLY
                    : jsqlite.Constants.SQLITE_OPEN_READWRITE | jsqlite.Constants.SQLITE_OPEN_CREATE ),vfs);
            db.set_encoding(enc);
        } catch (jsqlite.Exception e) {
            throw new jsqlite.Exception(e.toString());
        }
        // retry the connection pragmas while the database reports busy
        while (true) {
            try {
                db.exec("PRAGMA short_column_names = on;", null);
                db.exec("PRAGMA full_column_names = off;", null);
                db.exec("PRAGMA empty_result_callbacks = on;", null);
                db.exec("PRAGMA foreign_keys = on;", null);
                // Database.version() is compared as a string, character by character, against
                // 2.6.0.
                if (Database.version().compareTo("2.6.0") >= 0)
                    db.exec("PRAGMA show_datatypes = on;", null);
                break;
            } catch (jsqlite.Exception e) {
                e.printStackTrace();
                // Only SQLITE_BUSY is retried, and only until busyWait gives up. Any other error
                // closes the handle and rethrows, so no half-configured connection is returned.
                if (db.last_error() == jsqlite.Constants.SQLITE_BUSY) {
                    count++;
                    if (busyWait(db, count))
                        continue;
                }

                try {
                    db.close();
                } catch (jsqlite.Exception e1) {
                    e1.printStackTrace();
                }
                throw new jsqlite.Exception(e.toString());
            }
        }
        return db;
    }

    /**
     * Called by the constructor when no version is stored; an exception here aborts construction
     * and closes the handle.
     */
    public abstract void onCreate(SpatialiteDatabase database) throws jsqlite.Exception;


    /**
     * Called by the constructor when the stored version differs from the requested one in either
     * direction, with the stored value as oldVersion.
     */
    public abstract void onUpgrade(SpatialiteDatabase db, int oldVersion,int newVersion) throws jsqlite.Exception;

    /**
     * Declared for subclasses; nothing in this class invokes it.
     */
    public abstract void onDestroy() throws jsqlite.Exception;


    /**
     * Reads the preferences file pref_spatialite in mode 0, which is private; -1 when nothing was
     * written.
     */
    public int getCurrentVersion(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("pref_spatialite", 0);
        return sharedPreferences.getInt("version", -1);
    }

    public void updateVersion(int newVersion, Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("pref_spatialite", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("version", newVersion);
        editor.apply();

    }

    /**
     * The context argument is not used; returns the name given to the constructor.
     */
    public final String getDatabaseName(Context context) {
        return name;
    }

    /**
     * Places the file at the external files dir plus database plus name. Only the last missing
     * directory level of a name like maps/poi.sqlite is made by mkdir, so a name with a deeper
     * missing path throws IOException.
     */
    private File getDatabaseFile(String name, Context context) throws jsqlite.Exception, IOException {

        // getExternalFilesDir(null) gives the app-specific external storage directory, and the
        // database folder is created under it on first use.
        File dir = new File(context.getExternalFilesDir(null), "database");
        if (!dir.exists()){
            dir.mkdirs();
        }
        final String apFolder = dir.getAbsolutePath();
        File workFile = new File(apFolder + "/"+name);
        if (!workFile.getParentFile().exists()) {
            File parentFile = workFile.getParentFile();
            Log.i(TAG, "Making directory: " + workFile.getParentFile());
            if (!parentFile.mkdir()) {
                throw new IOException(getClass().getSimpleName() + "Could not create Db: "
                        + parentFile.getAbsolutePath());
            } else {
                Log.w(TAG, "database created on ["+workFile.getAbsolutePath()+"]");
            }

        }
        return workFile;

    }


    /**
     * Exposes the live handle, or null after close; statements run through it bypass the intrans
     * bookkeeping.
     */
    public Database getSQLiteDatabase(){
        return database;
    }

    /**
     * Throws on a closed helper and does nothing when no transaction was begun here; intrans stays
     * true if ROLLBACK fails.
     */
    public void rollback() throws jsqlite.Exception {
        if (database == null)
            throw new jsqlite.Exception("stale connection");
        if (!intrans)
            return;
        try {
            database.exec("ROLLBACK", null);
            intrans = false;
        } catch (jsqlite.Exception e) {
            throw (new jsqlite.Exception(e.toString()));
        }
    }

    /**
     * Switching on inside a transaction rolls it back, and intrans is cleared even if ROLLBACK
     * fails. Otherwise the flag is only stored and reported by getAutoCommit.
     */
    public void setAutoCommit(boolean auto) throws jsqlite.Exception {
        if (true == auto && intrans == true && database != null) {
            try {
                database.exec("ROLLBACK", null);
            } catch (jsqlite.Exception e) {
                throw (new jsqlite.Exception(e.toString()));
            } finally {
                intrans = false;
            }
        }
        autocommit = auto;
    }


    /**
     * Rollback errors, including the stale-connection one when already closed, are ignored so the
     * handle still gets closed. The field is nulled only after a successful close, so a failing
     * close leaves isClosed false.
     */
    private void close() throws jsqlite.Exception {
        try {
            rollback();
        } catch (jsqlite.Exception e) {
        }
        intrans = false;
        if (database != null) {
            try {
                database.close();
                database = null;
            } catch (jsqlite.Exception e) {
                throw (new jsqlite.Exception(e.toString()));
            }
        }
    }

    public boolean isClosed() throws jsqlite.Exception {
        return (database == null);
    }

    public boolean isOpened() throws jsqlite.Exception {
        return !isClosed();
    }

    public boolean isReadOnly() throws jsqlite.Exception {
        return readonly;
    }

    /**
     * Transactions do not nest: a second begin is logged and ignored, so one commit or rollback
     * ends the whole unit.
     */
    public void begin() throws jsqlite.Exception {
        if (database == null)
            throw new jsqlite.Exception("stale connection");

        if (intrans) {
            Log.w(TAG, "intrans - " + intrans + ", returning.");
            return;
        }
        try {
            database.exec("BEGIN", null);
            intrans = true;
        } catch (jsqlite.Exception e) {
            throw (new jsqlite.Exception(e.toString()));
        }
    }


    /**
     * Without an open transaction it only logs; if COMMIT fails, intrans stays true so rollback
     * can still be called.
     */
    public void commit() throws jsqlite.Exception {
        if (database == null)
            throw new jsqlite.Exception("stale connection");
        if (intrans == true) {
            try {
                database.exec("COMMIT", null);
                intrans = false;
            } catch (jsqlite.Exception e) {
                throw (new jsqlite.Exception(e.toString()));
            }
        }else{
            Log.w(TAG, "!intrans - " + intrans + ", returning.");
            return;
        }
    }

    public boolean getAutoCommit() throws jsqlite.Exception {
        return autocommit;
    }

    /**
     * The new handle is opened before the old one is closed, so a failed open leaves the current
     * handle in place. Any error in the swap closes the new handle if one was made and rethrows,
     * and the field still refers to the old handle.
     */
    public void setReadOnly(boolean _readonly) throws jsqlite.Exception {
        jsqlite.Exception failure;
        if (intrans == true)
            throw (new jsqlite.Exception("incomplete transaction"));
        if (_readonly == readonly)
            return;
        SpatialiteDatabase db = null;
        try {
            db = open(_readonly);
            database.close();
            database = db;
            readonly = _readonly;
            return;
        } catch (jsqlite.Exception e) {
            failure = (new jsqlite.Exception(e.toString()));
        }
        if (db != null) {
            try {
                db.close();
            } catch (jsqlite.Exception exception) {
            }
        }
        if (failure != null)
            throw failure;
    }

    /**
     * Logs any jsqlite error and returns -1 instead of throwing; on success it returns the
     * connection's last inserted rowid.
     */
    public long insert(String table, String nullColumnHack, ContentValues initialValues, String ST_Column, LatLng initialPoint){

        try {
            return insertWithOnConflict(table, nullColumnHack, initialValues, ST_Column,initialPoint);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return -1;
    }


    /**
     * Returns -1 after logging a jsqlite failure; an empty or null whereClause deletes every row
     * of the table.
     */
    public int delete(String table, String whereClause, String[] whereArgs){
              try {
                    return deleteWithOnConflict(table, whereClause, whereArgs);
                } catch (jsqlite.Exception e) {
                    Log.e(TAG, e.getMessage());
                }
              return -1;
    }


    /**
     * @return   int rows updated
     */
    public int update(String table,  ContentValues values, String whereClause, String[] whereArgs){
        // Only jsqlite errors become -1; the IllegalArgumentException thrown for null or empty
        // values reaches the caller.
        try {
            return updateWithOnConflict(table, values, whereClause, whereArgs);
        } catch (jsqlite.Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return -1;
    }

    /**
     * Builds a literal INSERT: values are written into the SQL text rather than bound. Strings are
     * quoted after escapeSql, nulls become null and other objects use toString. E.g. {name=O'Neil,
     * rating=4} with geomColumn geom and point lat -1.28, lng 36.82 gives INSERT INTO
     * t(name,rating,geom) VALUES ('O''Neil',4, MakePoint(36.82, -1.28, the CRS_GEO value));
     * Columns and values follow the same keySet order.
     */
    private long insertWithOnConflict(String tableName, String nullColumnHack, ContentValues initialValues,String geomColumn, LatLng initialPoint) throws jsqlite.Exception {

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT");
        sb.append(" INTO ");
        sb.append(tableName);
        sb.append('(');
        // With null or empty values the nullColumnHack branch is taken, giving INSERT INTO t(hack)
        // VALUES (NULL).
        int size = (initialValues != null && initialValues.size() > 0) ? initialValues.size() : 0;
        if (size > 0) {
            // Three extra slots are reserved when a geometry column is given, for longitude,
            // latitude and SRID 4326.
            Object[] bindArgs = new Object[size + (geomColumn == null ? 0 : 3)];
            int i = 0;
            for (String colName : initialValues.keySet()) {
                Object s = initialValues.get(colName);
                sb.append((i > 0) ? "," : "");
                sb.append(colName);
                bindArgs[i++] = s;
            }
            // With a geometry column but no point, the geometry column is left out entirely and
            // the three reserved slots stay unused.
            if (geomColumn != null && initialPoint != null) {
                sb.append(",");
                sb.append(geomColumn);

                bindArgs[i++] = initialPoint.longitude;
                bindArgs[i++] = initialPoint.latitude;
                bindArgs[i++] = Constants.CRS_GEO;

            }
            sb.append(')');
            sb.append(" VALUES (");
            // Only the first size slots become literals; the point goes in as the MakePoint call
            // below, not through bindArgs.
            for (int j = 0; j < size; j++) {
                Object s = bindArgs[j];

                if (s == null) {
                    sb.append((j > 0) ? ",null" : "null");
                } else {
                    String aS = s.toString();
                    if (s instanceof String) {
                        aS = escapeSql(aS);
                        aS = (j > 0) ? (",'" + aS + "'") : "'" + aS + "'";
                        sb.append(aS);
                    } else {
                        aS = (j > 0) ? ("," + aS) : aS;
                        sb.append(aS);
                    }

                }

            }

            // The geometry is written as a literal with longitude first (X), e.g. (-1.28, 36.82)
            // becomes MakePoint(36.82, -1.28, 4326).
            if (initialPoint != null && geomColumn != null) {
                sb.append(", ");
                sb.append("MakePoint(");
                sb.append(initialPoint.longitude);
                sb.append(", ");
                sb.append(initialPoint.latitude);
                sb.append(", ");
                sb.append(Constants.CRS_GEO);
                sb.append(")");
            }
            sb.append(");");
        } else {
            sb.append(nullColumnHack);
            sb.append(") VALUES (NULL)");
        }

        return execInsertSql(sb.toString());
    }


    /**
     * Unlike insert, values are bound: each becomes a ? whose argument is its toString, and
     * selectionArgs follow in order. E.g. {name=Ann, rating=4}, selection id=?, args [7] gives
     * UPDATE t SET name=?,rating=? WHERE id=? with args [Ann, 4, 7].
     */
    private int updateWithOnConflict(String table, ContentValues values, String selection, String[] selectionArgs) throws jsqlite.Exception,
            IllegalArgumentException {
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }
        StringBuilder sql = new StringBuilder(120);
        sql.append("UPDATE ");
        sql.append(table);
        sql.append(" SET ");
        // move all bind args to one array
        int setValuesSize = values.size();
        int bindArgsSize = (selectionArgs == null) ? setValuesSize : (setValuesSize + selectionArgs.length);
        String[] bindArgs = new String[bindArgsSize];
        int i = 0;
        for (String colName : values.keySet()) {
            sql.append((i > 0) ? "," : "");
            sql.append(colName);
            Object s = values.get(colName);
            bindArgs[i++] = (s == null ? null : values.get(colName).toString());
            sql.append("=?");
        }

        // The selection's placeholders come after the SET ones in the SQL, which is why their
        // arguments are copied behind them.
        if (selectionArgs != null) {
            for (i = setValuesSize; i < bindArgsSize; i++) {
                bindArgs[i] = selectionArgs[i - setValuesSize];

            }
        }

        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ");
            sql.append(selection);
        }
        return execUpdateSql(sql.toString(), bindArgs);
    }

    /**
     * Doubles single quotes, e.g. O'Brien becomes O''Brien; backslashes are plain text in SQLite.
     */
    private static String escapeSql(String s) {
        return s.replaceAll("'", "''");
    }

    /**
     * Builds DELETE FROM table with an optional WHERE, binding whereArgs in order; null args give
     * an empty array.
     */
    private int deleteWithOnConflict(String table, String whereClause, String[] whereArgs) throws jsqlite.Exception {
        StringBuilder sql = new StringBuilder(120);
        sql.append("DELETE ");
        sql.append(" FROM ");
        sql.append(table);
        int bindArgsSize = (whereArgs == null) ? 0 : whereArgs.length;
        String[] bindArgs = new String[bindArgsSize];
        // move all bind args to one array
        if (whereArgs != null) {
            for (int i = 0; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i];
            }
        }
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }
        return execDeleteSql(sql.toString(), bindArgs);
    }

    /**
     * The statement runs through exec with a PoiCallback for any result rows; the returned rowid
     * is the connection's most recent successful insert.
     */
    private long execInsertSql(String sql) throws jsqlite.Exception {
        if (database == null) {
            throw new jsqlite.Exception("stale connection");
        }
        PoiCallback callback = new PoiCallback();
        database.exec(sql, callback);
        return database.last_insert_rowid();
    }

    /**
     * Update and delete share this path, and the count is whatever SpatialiteDatabase.execStmt
     * reports.
     */
    private int execUpdateSql(String sql, String[] bindArgs) throws jsqlite.Exception {
        if (database == null)
            throw new jsqlite.Exception("stale connection");
        return database.execStmt(sql, bindArgs);
    }

    private int execDeleteSql(String sql, String[] bindArgs) throws jsqlite.Exception {
        if (database == null)
            throw new jsqlite.Exception("stale connection");
        return database.execStmt(sql, bindArgs);
    }

    /**
     * Runs sql with no bound arguments.
     */
    public MatrixCursor execSelectSql(String sql, boolean queryOnly) throws jsqlite.Exception {
        return execSelectSql(sql, null, queryOnly);
    }

    /**
     * As above, with args bound to the sql's placeholders.
     */
    public MatrixCursor execSelectSql(String sql, String[] args, boolean queryOnly) throws jsqlite.Exception {
        if (database == null)
            throw new jsqlite.Exception("stale connection");

        // get_table loads the full result into memory before any rows are copied, even when
        // queryOnly is set.
        TableResult tr = database.get_table(sql, args);
        String[] columnNames = tr.column;
        MatrixCursor cursor = null;

        // queryOnly yields a cursor that carries only the column names and no rows.
        if (queryOnly) {
            cursor = new MatrixCursor(columnNames, 0);
        } else {
            Vector<String[]> vector = tr.rows;
            int rowCount = vector.size();
            if (rowCount > 0) {
                cursor = new MatrixCursor(columnNames, rowCount);
                for (int i = 0; i < rowCount; i++) {
                    cursor.addRow(vector.get(i));
                }
            } else {
                cursor = new MatrixCursor(columnNames, 0);
            }
        }
        return cursor;

    }
    /**
     * Closes the shared handle; a later getConnection reopens it.
     */
    protected void closeConnection() throws jsqlite.Exception {
        close();
    }

    /**
     * After closeConnection the field is null, so this opens a new handle in the requested mode.
     * The returned handle is the helper's shared one and is closed by closeConnection or a later
     * mode change.
     */
    public SpatialiteDatabase getConnection(boolean readonly) throws jsqlite.Exception {
        // The current connection is returned only when it is open and its mode matches the
        // request. An open one of the other mode is replaced as setReadOnly does.
        if (readonly == this.readonly) {
            if (database != null)
                return database;
        }
        if (database != null) {
            setReadOnly(readonly);
        } else {
            database = open(readonly);
            this.readonly = readonly;
        }
        return database;
    }
    public void clearWarnings() throws jsqlite.Exception {
    }
}
