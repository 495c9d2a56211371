/*
 * Stand-in for the jsqlite SpatiaLite binding, handing the work on to sqlite-jdbc
 * (org.xerial:sqlite-jdbc) with mod_spatialite loaded. Only what the app calls is here.
 */
package jsqlite;

/**
 * Asked by SQLite, through Database.busy_handler, what to do when the file is locked.
 */
public interface BusyHandler {

    /**
     * @param table always null here: SQLite's busy callback names no table
     * @param count how many times this handler was already called for the same lock (0 first)
     * @return true to try again, false to give up (the statement then fails with SQLITE_BUSY)
     */
    boolean busy(String table, int count);
}
