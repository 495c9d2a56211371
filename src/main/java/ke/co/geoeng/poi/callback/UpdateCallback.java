/*
 * Counts the rows a jsqlite query reports: each newrow() call adds one to rowCount, which
 * getRowCount() then returns; column names and types are ignored.
 */
package ke.co.geoeng.poi.callback;

import jsqlite.Callback;

public class UpdateCallback implements Callback
{
    private final String TAG = "UpdateCallback";
    private int rowCount = 0;

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public void columns(String[] strings)
    {
    }

    @Override
    public void types(String[] strings)
    {
    }

    @Override
    public boolean newrow(String[] strings)
    {
        rowCount ++;
        return false;
    }
}
