/*
 * Stand-in for the jsqlite SpatiaLite binding, handing the work on to sqlite-jdbc
 * (org.xerial:sqlite-jdbc) with mod_spatialite loaded. Only what the app calls is here.
 */
package jsqlite;

/**
 * The checked error every jsqlite call throws; the message is SQLite's (through sqlite-jdbc).
 */
public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }
}
