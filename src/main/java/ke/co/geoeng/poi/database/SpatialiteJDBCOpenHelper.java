/*
 * Gives subclasses one lazily opened JDBC connection to a SpatiaLite database file kept in the
 * app's external files directory, plus insert, update, delete and select helpers shaped like
 * Android's SQLiteDatabase API. The constructor loads the jsqlite driver and compares a version
 * number kept in shared preferences with the one passed in. Depending on that comparison it calls
 * onCreate or onUpgrade, then stores the new version. The public write methods build parameterised
 * SQL from ContentValues and pass it to private exec helpers, which bind values in placeholder
 * order on the shared connection. Selects copy rows into a MatrixCursor of strings, and failures
 * are logged and returned as -1 or null instead of being thrown.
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import ke.co.geoeng.poi.common.Constants;

/**
 * Subclasses supply onCreate, onUpgrade and onDestroy; onCreate and onUpgrade run from this
 * class's constructor, before any subclass constructor body, so they can rely only on state set
 * here.
 */
public abstract class SpatialiteJDBCOpenHelper {
    private String TAG = "SpatialJDBCOpenHelper";

    /**
     * JDBC Connection *
     */
    private Connection con;

    /**
     * Spatial database file name *
     */
    protected String name = null;

    /**
     * Application context *
     */
    private Context context = null;


    /**
     * Default constructor *
     *
     * @param context android context to be used *
     * @param name    name of the supported spatial database *
     * @param version of the current database *
     */

    public SpatialiteJDBCOpenHelper(Context context, String name, int version) {
        this.context = context;
        this.name = name;


        try {

            // load the jsqlite JDBC driver using the current class loader
            Class.forName("jsqlite.JDBCDriver").newInstance();

            // The stored preference, not the presence of the database file, decides between create
            // and upgrade; -1 means no version has been stored yet.
            int old_version = getCurrentVersion();

            if (old_version == -1) { // first time Spatialite database is used ...
                onCreate();
                Log.w(TAG, "Spatialite first installation, database created ...");

            } else if (old_version != version) {
                Log.w(TAG, "UPDATE DATABASE");
                onUpgrade(old_version, version);
                Log.w(TAG, "Spatialite update installation from version [" + old_version + "] to [" + version + "].");
            }

            // Reached only when the callbacks returned without a SQLException, so a failed create
            // or upgrade keeps the old number stored and is tried again on the next construction;
            // when versions already match this rewrites the same value.
            updateVersion(version);

        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | SQLException e) {
            // Driver-loading and callback failures are only logged, so the helper object is still
            // constructed.
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * Helper to get stored version *
     *
     * @return version stored, -1 if not *
     */
    private int getCurrentVersion() {
        // Mode 0 is Context.MODE_PRIVATE; updateVersion writes the same preferences file and key.
        SharedPreferences settings = context.getSharedPreferences("pref_spatialite", 0);
        return settings.getInt("version", -1);
    }

    /**
     * Helper to update stored version *
     *
     * @param version to update to *
     */
    private void updateVersion(int version) {
        SharedPreferences settings = context.getSharedPreferences("pref_spatialite", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("version", version);
        // apply makes the new value visible to later reads in this process at once, while the
        // write to disk happens asynchronously.
        editor.apply();
    }

    /**
     * Get the full path of the spatial database file *
     *
     * @return String representing the full path of spatial database *
     */
    private String getDatabaseFile() {
        try {

            /**
             * Use an external directory actually accessible even to the user *
             */
            File sdCard = new File(context.getExternalFilesDir(null), "database");

            // The database directory lives under the app-specific external files directory and is
            // created on demand.
            if (!sdCard.exists()) {
                sdCard.mkdirs();
            }

            String sdRoot = sdCard.getAbsolutePath();

            // If name holds a relative subpath, its parent directory is created below with a
            // single mkdir, which makes one level only.
            File dbfile = new File(sdRoot + "/" + name);

            if (!dbfile.getParentFile().exists()) {
                File parent = dbfile.getParentFile();
                Log.i(TAG, "Making directory: " + dbfile.getParentFile());
                if (!parent.mkdir()) {
                    throw new IOException(
                            getClass().getSimpleName() + "Could not create Db: "
                                    + parent.getAbsolutePath());
                }

                Log.w(TAG, "database created on [" + dbfile.getAbsolutePath() + "]");
            }

            return dbfile.toString();

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        // Reached only when the parent directory could not be created.
        return null;
    }

    /**
     * Get the name of the current spatial database *
     */
    public final String getDatabaseName() {
        return name;
    }


    /**
     * Method responsible of the Insert *
     */
    public long insert(String table, String nullColumnHack, ContentValues values, String geom_column, LatLng geom) {
        // Returns the new rowid read through last_insert_rowid, or -1 on failure.
        return insertWithOnConflict(table, nullColumnHack, values, geom_column, geom);
    }

    /**
     * Method responsible of the Delete *
     */
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Returns the number of rows deleted, or -1 if the statement failed; an empty whereClause
        // deletes every row of the table.
        return deleteWithOnConflict(table, whereClause, whereArgs);
    }

    /**
     * Method responsible of the Update *
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // Returns the number of rows changed, or -1 on a SQL failure; empty values throw
        // IllegalArgumentException instead.
        return updateWithOnConflict(table, values, whereClause, whereArgs);
    }


    /**
     * Method responsible of Insert *
     */
    private long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, String geometry, LatLng location) {
        // Example: values {name:"A", kind:"B"}, geometry "geom" and a location at latitude 1,
        // longitude 36 give INSERT INTO t(name,kind,geom) VALUES (?,?, MakePoint(?, ?, ?)); bound
        // as A, B, 36, 1 and Constants.CRS_GEO.
        StringBuilder sql = new StringBuilder();
        sql.append("INSERT");
        sql.append(" INTO ");
        sql.append(table);
        sql.append('(');

        Object[] bindArgs = null;
        Object[] params = new Object[0];
        int size = (initialValues != null && initialValues.size() > 0)
                ? initialValues.size() : 0;
        if (size > 0) {
            // Three extra slots are reserved whenever a geometry column is named, even if location
            // is null; the copyOf at the end trims the array to the i slots actually filled, so
            // the parameter count matches the placeholders.
            bindArgs = new Object[size + ((geometry != null) ? 3 : 0)];

            int i = 0;
            // Column names and bind values come from the same keySet iteration, so each value
            // lines up with its column.
            for (String colName : initialValues.keySet()) {
                Object object = initialValues.get(colName);
                sql.append((i > 0) ? "," : "");
                sql.append(colName);
                bindArgs[i++] = object;
            }

            // add geometry
            if (geometry != null && location != null) {

                sql.append(",");
                sql.append(geometry);

                bindArgs[i++] = location.longitude;
                bindArgs[i++] = location.latitude;
                // Longitude (X), latitude (Y) and 4326 fill MakePoint's three parameters in that
                // order; 4326 is passed as the SRID.
                bindArgs[i++] = Constants.CRS_GEO;
            }

            sql.append(')');
            sql.append(" VALUES (");
            // One plain placeholder per ContentValues entry; the geometry's three placeholders are
            // wrapped in MakePoint below so SpatiaLite builds the point from the bound numbers.
            for (int j = 0; j < size; j++) {
                sql.append((j > 0) ? ",?" : "?");
            }

            // append geometry
            if (location != null && geometry != null) {
                sql.append(", ");
                sql.append("MakePoint(?, ?, ?)");
            }

            sql.append(");");
            params = Arrays.copyOf(bindArgs, i);

        } else {
            // With no values the statement inserts a single NULL into the nullColumnHack column,
            // as SQL needs at least one column; any geometry and location are not written in this
            // case.
            sql.append(nullColumnHack + ") VALUES (NULL)");
        }

        // run the SQL statement
        return execInsertSql(sql.toString(), params);
    }

    /**
     * Method responsible of Update *
     */
    private int updateWithOnConflict(String table,
                                     ContentValues initialValues, String whereClause, String[] whereArgs) {
        if (initialValues == null || initialValues.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }

        StringBuilder sql = new StringBuilder(120);
        sql.append("UPDATE ");
        sql.append(table);
        sql.append(" SET ");

        int setValuesSize = initialValues.size();
        // Bind slots hold the SET values first and the where arguments after them, matching the
        // order of placeholders in the finished SQL.
        int bindArgsSize = (whereArgs == null) ? setValuesSize
                : (setValuesSize + whereArgs.length);
        Object[] bindArgs = new Object[bindArgsSize];
        int i = 0;
        for (String colName : initialValues.keySet()) {
            sql.append((i > 0) ? "," : "");
            sql.append(colName);
            bindArgs[i++] = initialValues.get(colName);
            sql.append("=?");
        }

        if (whereArgs != null) {
            // Example: values {name, type} and whereArgs {"5"} with whereClause "id=?" give UPDATE
            // t SET name=?,type=? WHERE id=? and three binds, where "5" lands in slot 2.
            for (i = setValuesSize; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i - setValuesSize];
            }
        }

        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }

        // run the SQL statement
        return execUpdateSql(sql.toString(), bindArgs);
    }



    /**
     * Method responsible of Delete *
     */
    private int deleteWithOnConflict(String table, String whereClause, String[] whereArgs) {

        StringBuilder sql = new StringBuilder(120);
        sql.append("DELETE ");
        sql.append(" FROM ");
        sql.append(table);

        int bindArgsSize = (whereArgs == null) ? 0 : whereArgs.length;
        Object[] bindArgs = new Object[bindArgsSize];

        if (whereArgs != null) {
            for (int i = 0; i < bindArgsSize; i++) {
                bindArgs[i] = whereArgs[i];
            }
        }

        // Without a whereClause the DELETE has no filter and removes every row.
        if (!TextUtils.isEmpty(whereClause)) {
            sql.append(" WHERE ");
            sql.append(whereClause);
        }

        return execDeleteSql(sql.toString(), bindArgs);
    }


    /**
     * Executes the sql statement used for insert *
     */
    private long execInsertSql(String sql) {
        // Overload with no bound values.
        return execInsertSql(sql, new Object[0]);
    }

    /**
     * Executes the sql statement used for insert with bound values *
     */
    private long execInsertSql(String sql, Object[] values) {
        PreparedStatement prep = null;
        Statement stmt = null;
        try {

            long rowid = -1;

            Connection connection = getConnection();
            prep = connection.prepareStatement(sql);

            int i = 1;
            for (Object arg : values) {
                prep.setObject(i++, arg);
            }

            prep.executeUpdate();

            stmt = connection.createStatement();
            // last_insert_rowid is tracked per connection, so it must run on the same cached
            // connection right after the insert to report this row's id; if no row comes back,
            // rowid stays -1.
            ResultSet rs = stmt.executeQuery("SELECT last_insert_rowid();");
            if (rs.next()) {
                rowid = rs.getLong(1);
            }

            return rowid;

        } catch (SQLException | NullPointerException e) {
            // NullPointerException is also caught, which covers getConnection returning null; the
            // method then yields -1 as for a SQL failure.
            Log.e(TAG, e.getMessage());
            return -1;
        } finally {
            // The two statements are closed in separate try blocks so an error closing one still
            // lets the other close.
            try {
                if (prep != null)
                    prep.close();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            }
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }


    /**
     * Helper to execute sql update *
     */
    private int execUpdateSql(String sql, Object[] values) {
        PreparedStatement prep = null;
        try {
            prep = getConnection().prepareStatement(sql);

            int i = 1;
            for (Object arg : values) {
                prep.setObject(i++, arg);
            }

            // Returns the affected row count reported by the driver.
            return prep.executeUpdate();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (prep != null) prep.close();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Reached only after a logged SQLException.
        return -1;
    }

    /**
     * Helper to execute sql delete statement *
     */
    private int execDeleteSql(String sql, Object[] values) {
        PreparedStatement prep = null;
        try {
            prep = getConnection().prepareStatement(sql);

            int i = 1;
            for (Object arg : values) {
                prep.setObject(i++, arg);
            }

            return prep.executeUpdate();
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                if (prep != null)
                    prep.close();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // Reached only after a logged SQLException.
        return -1;
    }

    /**
     * Helper to execute sql select statement *
     */
    public MatrixCursor execSelectSql(String sql, boolean onlyFetchFields) {
        return execSelectSql(sql, null, onlyFetchFields);
    }

    /**
     * As above, with args bound to the sql's placeholders *
     */
    public MatrixCursor execSelectSql(String sql, String[] args, boolean onlyFetchFields) {

        MatrixCursor cursor = null;
        PreparedStatement stmt = null;

        try {

            stmt = getConnection().prepareStatement(sql);

            if (args != null) {
                int i = 1;
                for (String arg : args) {
                    // Every argument is bound as text, whatever the type of the column it is
                    // compared with.
                    stmt.setString(i++, arg);
                }
            }

            ResultSet rs = stmt.executeQuery();

            // Retrieve result set metaData
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();

            // Populate cursor columns
            String[] cursor_col = new String[count];
            for (int i = 0; i < cursor_col.length; ++i)
                cursor_col[i] = meta.getColumnName(i + 1);

            // Returns an empty cursor that carries only the column names, for callers that need
            // the shape of a query without its rows.
            if (onlyFetchFields) {
                cursor = new MatrixCursor(cursor_col, 0);
                return cursor;
            }

            // Rows are counted by jumping to the last row and reading its number, which sizes the
            // MatrixCursor; beforeFirst then rewinds so the loop visits every row, and an empty
            // result makes last return false, giving 0.
            int rows = rs.last() ? rs.getRow() : 0;
            if (rows > 0) {
                // create the MatrixCursor object based on the column
                // names and number of records
                cursor = new MatrixCursor(cursor_col, rows);
                // populate cursor
                rs.beforeFirst();
                while (rs.next()) {
                    String[] col = new String[count];

                    int index = 0;
                    for (String field : cursor_col) {
                        // Values are read by column name and stored as their toString text, with
                        // SQL NULL kept as null, so callers read every column as a string.
                        Object obj = rs.getObject(field);
                        col[index++] = (obj == null) ? null : obj.toString();
                    }

                    cursor.addRow(col);
                }
            } else {
                cursor = new MatrixCursor(cursor_col, 0);
            }

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        // null when the query failed; otherwise the cursor holds copies of the rows and stays
        // usable after the statement is closed.
        return cursor;
    }

    /**
     * Close current JDBC connection *
     */
    protected void closeConnection() {
        try {
            if (con != null)
                con.close();
            // Cleared so the next getConnection opens a fresh connection; if close throws, con
            // keeps the old reference.
            con = null;
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Get current JDBC connection *
     */
    public Connection getConnection() {
        try {
            // One connection is opened lazily and then reused by every helper in this class.
            if (con != null)
                return con;

            con = DriverManager.getConnection("jdbc:jsqlite:" + getDatabaseFile());
            // Autocommit makes each statement commit on its own; no helper here opens a
            // transaction.
            con.setAutoCommit(true);

            return con;

        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        // Callers receive null after a failed open.
        return null;
    }

    /**
     * Callback method called when the database is created *
     */
    public abstract void onCreate() throws SQLException;

    /**
     * Callback method called when the database is destroyed *
     */
    public abstract void onDestroy() throws SQLException;

    /**
     * Callback method called when the database is upgraded *
     *
     * @param oldVersion current database version *
     * @param newVersion new database version installed *
     */
    public abstract void onUpgrade(int oldVersion, int newVersion) throws SQLException;
}
