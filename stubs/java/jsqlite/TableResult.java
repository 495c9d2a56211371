/*
 * Stand-in for the jsqlite SpatiaLite binding, handing the work on to sqlite-jdbc
 * (org.xerial:sqlite-jdbc) with mod_spatialite loaded. Only what the app calls is here.
 */
package jsqlite;

import java.util.Vector;

/**
 * What Database.get_table returns: the column names and every row, values as text (SQL NULL
 * stays null). It fills itself as the Callback of an exec; when the SQL holds several
 * statements, column is the last result's and rows holds the rows of all of them.
 */
public class TableResult implements Callback {

    public String[] column = new String[0];
    public Vector<String[]> rows = new Vector<>();

    @Override
    public void columns(String[] names) {
        column = names;
    }

    @Override
    public void types(String[] types) {
    }

    @Override
    public boolean newrow(String[] values) {
        rows.add(values);
        // keep going
        return false;
    }
}
