/*
 * Stand-in for the jsqlite SpatiaLite binding, handing the work on to sqlite-jdbc
 * (org.xerial:sqlite-jdbc) with mod_spatialite loaded. Only what the app calls is here.
 */
package jsqlite;

/**
 * SQLite's own result codes and open flags (the values of sqlite3.h).
 */
public final class Constants {

    // result codes, as Database.last_error() reports them
    public static final int SQLITE_OK = 0;
    public static final int SQLITE_ERROR = 1;
    public static final int SQLITE_BUSY = 5;

    // flags for Database.open
    public static final int SQLITE_OPEN_READONLY = 0x00000001;
    public static final int SQLITE_OPEN_READWRITE = 0x00000002;
    public static final int SQLITE_OPEN_CREATE = 0x00000004;

    private Constants() {
    }
}
