package ke.co.geoeng.poi.callback;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Callback;

/**
 * Keeps the column names and the rows jsqlite hands over while running one exec; an INSERT
 * hands over none, so both stay empty there. Types are ignored.
 */
public class PoiCallback implements Callback
{
    private String[] columnNames = new String[0];
    private List<String[]> rows = new ArrayList<>();

    public String[] getColumnNames() {
        return columnNames;
    }

    public List<String[]> getRows() {
        return rows;
    }


    @Override
    public void columns(String[] strings)
    {
        columnNames = strings;
    }

    @Override
    public void types(String[] strings)
    {
    }

    @Override
    public boolean newrow(String[] strings)
    {
        rows.add(strings);
        // Returning false lets the query go on to the next row.
        return false;
    }
}
