/*
 * Stand-in for the jsqlite SpatiaLite binding, handing the work on to sqlite-jdbc
 * (org.xerial:sqlite-jdbc) with mod_spatialite loaded. Only what the app calls is here.
 */
package jsqlite;

import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteException;
import org.sqlite.SQLiteJDBCLoader;
import org.sqlite.SQLiteOpenMode;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * One SQLite connection (sqlite-jdbc) with SpatiaLite loaded into it. The connection stays in
 * JDBC auto-commit mode, so BEGIN, COMMIT and ROLLBACK sent through exec are SQLite's own.
 */
public class Database {

    private Connection conn = null;
    private int lastError = Constants.SQLITE_OK;

    /**
     * The version of the binding underneath, that is of sqlite-jdbc (e.g. "3.54.1.0").
     */
    public static String version() {
        return SQLiteJDBCLoader.getVersion();
    }

    /**
     * Opens (or with SQLITE_OPEN_CREATE creates) the file and loads mod_spatialite into the
     * connection. mode takes the Constants.SQLITE_OPEN_* flags; a non-null vfs names the SQLite
     * VFS to open it with. An open handle is closed first.
     */
    public synchronized void open(String filename, int mode, String vfs) throws jsqlite.Exception {
        close();
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        for (SQLiteOpenMode flag : new SQLiteOpenMode[]{SQLiteOpenMode.READONLY,
                SQLiteOpenMode.READWRITE, SQLiteOpenMode.CREATE}) {
            if ((mode & flag.flag) != 0) {
                config.setOpenMode(flag);
            } else {
                config.resetOpenMode(flag);
            }
        }
        String url = JDBC.PREFIX + (vfs == null ? filename
                : "file:" + filename.replace("%", "%25").replace("?", "%3f").replace("#", "%23")
                + "?vfs=" + vfs);
        Connection c = null;
        try {
            c = JDBC.createConnection(url, config.toProperties());
            try (Statement st = c.createStatement()) {
                st.execute("SELECT load_extension('mod_spatialite')");
            }
            conn = c;
            lastError = Constants.SQLITE_OK;
        } catch (SQLException e) {
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException ignored) {
                }
            }
            throw failure(e);
        }
    }

    /**
     * Text reaches Java as Strings through sqlite-jdbc, so there is nothing to convert; only an
     * unknown charset name is refused. null keeps the default.
     */
    public void set_encoding(String enc) throws jsqlite.Exception {
        if (enc == null) {
            return;
        }
        boolean known;
        try {
            known = Charset.isSupported(enc);
        } catch (IllegalArgumentException e) {
            known = false;
        }
        if (!known) {
            throw new jsqlite.Exception("unknown encoding " + enc);
        }
    }

    /**
     * The SQLite underneath has no encryption: a non-empty key is refused rather than ignored.
     */
    public void key(String key) throws jsqlite.Exception {
        if (key != null && key.length() > 0) {
            lastError = Constants.SQLITE_ERROR;
            throw new jsqlite.Exception("this SQLite build has no encryption; key refused");
        }
    }

    /**
     * Closes the handle; closing a closed handle does nothing.
     */
    public synchronized void close() throws jsqlite.Exception {
        if (conn == null) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            throw failure(e);
        } finally {
            conn = null;
        }
    }

    /**
     * Runs every statement of sql in turn. For each statement that yields columns the callback
     * (if any) gets columns and types, then newrow per row, values as text and NULL as null.
     * Rows are stepped through even without a callback. newrow returning true ends the exec
     * there, without an error. The first failing statement throws; the ones before it stay done.
     */
    public void exec(String sql, Callback cb) throws jsqlite.Exception {
        run(sql, null, cb);
    }

    /**
     * Runs sql as exec does and returns the column names and all rows.
     */
    public TableResult get_table(String sql) throws jsqlite.Exception {
        return get_table(sql, null);
    }

    /**
     * As get_table(sql), with args bound in order to the ? marks of sql, as text; a null arg
     * binds NULL and marks with no arg left stay NULL, as SQLite leaves them. More args than
     * marks is an error, raised before the last statement runs.
     */
    public TableResult get_table(String sql, String[] args) throws jsqlite.Exception {
        TableResult result = new TableResult();
        run(sql, args, result);
        return result;
    }

    /**
     * The rowid of the last successful INSERT on this connection (0 if none).
     */
    public synchronized long last_insert_rowid() throws jsqlite.Exception {
        if (conn == null) {
            return 0;
        }
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
            return rs.next() ? rs.getLong(1) : 0;
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * SQLite's primary result code of the last call on this handle (Constants.SQLITE_OK after
     * a success, e.g. Constants.SQLITE_BUSY after a locked file).
     */
    public int last_error() {
        return lastError;
    }

    /**
     * Puts handler in charge of a locked file, in place of sqlite-jdbc's 3 s busy timeout; null
     * removes it (SQLite then fails at once on a lock).
     */
    public synchronized void busy_handler(final BusyHandler handler) throws jsqlite.Exception {
        Connection c = connection();
        try {
            if (handler == null) {
                org.sqlite.BusyHandler.clearHandler(c);
            } else {
                org.sqlite.BusyHandler.setHandler(c, new org.sqlite.BusyHandler() {
                    @Override
                    protected int callback(int count) {
                        return handler.busy(null, count) ? 1 : 0;
                    }
                });
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * For subclasses: the open connection, starting a new call (the last error goes back to
     * SQLITE_OK). A closed handle throws.
     */
    protected Connection connection() throws jsqlite.Exception {
        if (conn == null) {
            lastError = Constants.SQLITE_ERROR;
            throw new jsqlite.Exception("database not open");
        }
        lastError = Constants.SQLITE_OK;
        return conn;
    }

    /**
     * For subclasses: records the SQLite result code of e for last_error and turns e into the
     * exception to throw.
     */
    protected jsqlite.Exception failure(SQLException e) {
        int code = Constants.SQLITE_ERROR;
        if (e instanceof SQLiteException && ((SQLiteException) e).getResultCode().code > 0) {
            // extended codes carry the primary one in their low byte
            code = ((SQLiteException) e).getResultCode().code & 0xff;
        }
        lastError = code;
        return new jsqlite.Exception(e.getMessage());
    }

    /**
     * exec and get_table: each statement in turn, taking the next args for its ? marks.
     */
    private synchronized void run(String sql, String[] args, Callback cb) throws jsqlite.Exception {
        Connection c = connection();
        List<String> parts = split(sql);
        int given = (args == null) ? 0 : args.length;
        int next = 0;
        try {
            for (int i = 0; i < parts.size(); i++) {
                String one = parts.get(i);
                PreparedStatement prepared;
                while (true) {
                    try {
                        prepared = c.prepareStatement(one);
                        break;
                    } catch (SQLException e) {
                        // a trigger body holds ';' of its own: glue on the next piece and retry
                        if (i + 1 < parts.size()
                                && String.valueOf(e.getMessage()).contains("incomplete input")) {
                            one = one + ";" + parts.get(++i);
                        } else {
                            throw e;
                        }
                    }
                }
                try (PreparedStatement stmt = prepared) {
                    int marks = stmt.getParameterMetaData().getParameterCount();
                    for (int m = 1; m <= marks; m++) {
                        String arg = (next < given) ? args[next++] : null;
                        if (arg == null) {
                            stmt.setNull(m, Types.NULL);
                        } else {
                            stmt.setString(m, arg);
                        }
                    }
                    if (i == parts.size() - 1 && next < given) {
                        throw new SQLException(given + " arguments for " + next
                                + " parameters in: " + sql);
                    }
                    if (stmt.execute() && !feed(stmt.getResultSet(), cb)) {
                        return;
                    }
                }
            }
            if (next < given) {
                throw new SQLException(given + " arguments for " + next + " parameters in: " + sql);
            }
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * Hands the rows of one statement to cb. Returns false when cb asked to stop.
     */
    private static boolean feed(ResultSet rs, Callback cb) throws SQLException {
        try (ResultSet r = rs) {
            ResultSetMetaData md = r.getMetaData();
            int n = md.getColumnCount();
            if (cb != null) {
                String[] names = new String[n];
                String[] types = new String[n];
                for (int i = 0; i < n; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                    types[i] = md.getColumnTypeName(i + 1);
                }
                cb.columns(names);
                cb.types(types);
            }
            while (r.next()) {
                if (cb == null) {
                    continue;
                }
                String[] row = new String[n];
                for (int i = 0; i < n; i++) {
                    // getObject tells NULL apart; getString gives SQLite's own text of the value
                    row[i] = r.getObject(i + 1) == null ? null : r.getString(i + 1);
                }
                if (cb.newrow(row)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Cuts sql at each ';' outside quotes, brackets and comments (sqlite-jdbc runs only the
     * first statement of a string). Pieces holding only blanks or comments are dropped.
     */
    private static List<String> split(String sql) {
        List<String> parts = new ArrayList<>();
        int n = sql.length();
        int start = 0;
        boolean token = false;
        for (int i = 0; i < n; i++) {
            char ch = sql.charAt(i);
            if (ch == '\'' || ch == '"' || ch == '`' || ch == '[') {
                char close = (ch == '[') ? ']' : ch;
                int j = i + 1;
                while (j < n) {
                    if (sql.charAt(j) == close) {
                        // a doubled quote is an escaped one
                        if (close != ']' && j + 1 < n && sql.charAt(j + 1) == close) {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                i = j;
                token = true;
            } else if (ch == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int j = sql.indexOf('\n', i);
                i = (j < 0) ? n : j;
            } else if (ch == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int j = sql.indexOf("*/", i + 2);
                i = (j < 0) ? n : j + 1;
            } else if (ch == ';') {
                if (token) {
                    parts.add(sql.substring(start, i));
                }
                start = i + 1;
                token = false;
            } else if (!Character.isWhitespace(ch)) {
                token = true;
            }
        }
        if (token) {
            parts.add(sql.substring(start));
        }
        return parts;
    }
}
