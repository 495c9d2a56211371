/*
 * Collects one numeric key per row returned by a jsqlite query. columns() must run before the
 * rows: it stores the position of the "_id" column, and index 0 is used if no such column exists.
 * Each newrow() call then parses that column into keys.
 */
package ke.co.geoeng.poi.callback;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jsqlite.Callback;

public class InsertCallback implements Callback
{
    private final String TAG = getClass().getSimpleName();
    private int indexOfId = 0;
    private List<Long> keys = new ArrayList<>();

    public int getIndexOfId() {
        return indexOfId;
    }

    public List<Long> getKeys() {
        return keys;
    }

    @Override
    public void columns(String[] strings) {
        Log.i(TAG,strings.toString());
        for(int i=0;i<strings.length;i++) {
            String s = strings[i];
            if(s.equals("_id")) {
                indexOfId = i;
                break;
            }
        }
    }

    @Override
    public void types(String[] strings) {

    }

    @Override
    public boolean newrow(String[] columns) {
        Log.i(TAG,columns.toString());
        // A value that does not parse, including a null column (Long.parseLong throws
        // NumberFormatException on null), is logged and stored as -1, so keys still holds one
        // entry per row.
        long id= -1l;
        try {
            id = Long.parseLong(columns[indexOfId]);
        }catch(NumberFormatException e)
        {
            Log.e(TAG,e.getMessage());
        }
        keys.add(id);
        return false;
    }
}
