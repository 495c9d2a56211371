package ke.co.geoeng.poi.database;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import jsqlite.Database;

/**
 * The Spatialite connection SpatialiteOpenHelper works on: a jsqlite Database plus the pause its
 * busy handler takes between attempts and a statement runner with bound arguments for UPDATE
 * and DELETE.
 */
public class SpatialiteDatabase extends Database {

    /**
     * Sleeps for the given milliseconds. busyWait calls it between attempts on a locked file. An
     * interrupt ends the pause early and stays set on the thread.
     */
    public void wait(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs one statement with args bound in order to its ? marks, as text; a null arg binds
     * NULL. Marks with no arg left stay NULL, as SQLite leaves them, but more args than marks is
     * an error. Only the first statement of sql runs.
     *
     * @return the number of rows the statement changed
     */
    public synchronized int execStmt(String sql, String[] args) throws jsqlite.Exception {
        try (PreparedStatement stmt = connection().prepareStatement(sql)) {
            int marks = stmt.getParameterMetaData().getParameterCount();
            int given = (args == null) ? 0 : args.length;
            if (given > marks) {
                throw failure(new SQLException(given + " arguments for " + marks
                        + " parameters in: " + sql));
            }
            for (int i = 0; i < marks; i++) {
                String arg = (i < given) ? args[i] : null;
                if (arg == null) {
                    stmt.setNull(i + 1, Types.NULL);
                } else {
                    // bound as text: column affinity turns "1" into 1 for INTEGER columns
                    stmt.setString(i + 1, arg);
                }
            }
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        }
    }
}
