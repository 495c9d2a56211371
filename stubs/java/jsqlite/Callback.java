/*
 * Stand-in for the jsqlite SpatiaLite binding, handing the work on to sqlite-jdbc
 * (org.xerial:sqlite-jdbc) with mod_spatialite loaded. Only what the app calls is here.
 */
package jsqlite;

/**
 * Receives the result of Database.exec. For each statement that yields columns, columns and
 * types are called once (even when there are no rows), then newrow once per row.
 */
public interface Callback {

    /**
     * The column names (labels, so aliases win) of the statement about to hand over rows.
     */
    void columns(String[] names);

    /**
     * The declared column types, in the order of columns; an expression column with no
     * declared type gets the type SQLite reports for it.
     */
    void types(String[] types);

    /**
     * One row, every value as text and SQL NULL as null. Returning true stops the exec: no
     * further rows and no further statements; returning false goes on.
     */
    boolean newrow(String[] values);
}
