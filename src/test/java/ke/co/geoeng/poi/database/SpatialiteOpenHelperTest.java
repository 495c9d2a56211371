/*
 * Tests SpatialiteOpenHelper through a subclass with a one-table schema. Its onCreate and
 * onUpgrade append to a shared static call list, and its onCreate throws while a static flag is
 * set. Helpers are made only through open, which keeps them so tearDown can close every connection
 * and reset the static state after each test. The checks cover the schema version kept in
 * preferences, read-only against writable connections, and quotes in stored values.
 */
package ke.co.geoeng.poi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The helper under GooglePlacesCP: its stored schema version and its quoting of values. */
@RunWith(RobolectricTestRunner.class)
public class SpatialiteOpenHelperTest {

    /**
     * Filled from inside the Helper constructor, since the schema is created there; tearDown
     * clears it.
     */
    private static final List<String> calls = new ArrayList<>();
    private static boolean failCreate;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Helper> opened = new ArrayList<>();

    /** A helper whose schema is one table; it records what the base class calls. */
    private static class Helper extends SpatialiteOpenHelper {
        Helper(Context context, int version) throws jsqlite.Exception {
            super(context, "helper.db", version, null, null, null, null);
        }

        @Override
        public void onCreate(SpatialiteDatabase db) throws jsqlite.Exception {
            // Recorded before the throw, so a failed create still shows up as a call.
            calls.add("create");
            if (failCreate) throw new jsqlite.Exception("disk full");
            db.exec("CREATE TABLE t (id TEXT PRIMARY KEY, name TEXT)", null);
        }

        @Override
        public void onUpgrade(SpatialiteDatabase db, int oldVersion, int newVersion) {
            calls.add("upgrade " + oldVersion + " to " + newVersion);
        }

        @Override
        public void onDestroy() throws jsqlite.Exception {
            closeConnection();
        }
    }

    private Helper open(int version) throws jsqlite.Exception {
        // A helper is listed only after its constructor returns, so one whose create threw leaves
        // nothing to close.
        Helper helper = new Helper(context, version);
        opened.add(helper);
        return helper;
    }

    @After
    public void tearDown() throws jsqlite.Exception {
        for (Helper helper : opened) helper.onDestroy();
        calls.clear();
        failCreate = false;
    }

    @Test
    public void createsOnceThenUpgradesFromTheStoredVersion() throws Exception {
        // A failed create is thrown and stores no version, so the next start creates again.
        failCreate = true;
        try {
            open(1);
            fail("a failed create was dropped");
        } catch (jsqlite.Exception expected) {
        }
        // -1 is the getInt default, so no version key was written after the failed create.
        assertEquals(-1, context.getSharedPreferences("pref_spatialite", 0).getInt("version", -1));
        failCreate = false;

        Helper first = open(1);
        assertEquals(1, first.getCurrentVersion(context));
        first.onDestroy();
        // Reopening at the stored version calls neither onCreate nor onUpgrade; the first create
        // in the list is the failed attempt.
        open(1).onDestroy();
        assertEquals(Arrays.asList("create", "create"), calls);

        Helper upgraded = open(3);
        // Going from 1 to 3 calls onUpgrade once with both ends, not once per step.
        assertEquals(Arrays.asList("create", "create", "upgrade 1 to 3"), calls);
        assertEquals(3, upgraded.getCurrentVersion(context));
    }

    @Test
    public void getConnectionSwitchesToTheModeAsked() throws Exception {
        Helper helper = open(1);
        ContentValues values = new ContentValues();
        values.put("id", "p1");
        values.put("name", "Uhuru Park");
        // true switches the same helper to a read-only connection, where insert reports -1 instead
        // of throwing.
        helper.getConnection(true);
        assertEquals(-1, helper.insert("t", null, values, null, null));
        helper.getConnection(false);
        // false switches back to a writable one, and the insert returns a positive row id.
        assertTrue(helper.insert("t", null, values, null, null) > 0);
    }

    @Test
    public void quotedValuesAreStoredAsGiven() throws Exception {
        Helper helper = open(1);
        // Holds both a single and a double quote.
        String name = "Joe's \"Blue\" Bar";
        ContentValues values = new ContentValues();
        values.put("id", "p1");
        values.put("name", name);
        assertTrue(helper.insert("t", null, values, null, null) > 0);
        assertEquals(name, name(helper));

        ContentValues renamed = new ContentValues();
        renamed.put("name", "Mama's \"Kitchen\"");
        // Both placeholders are bound; either test alone matches the one row, so the count is 1.
        assertEquals(1, helper.update("t", renamed, "id = ? OR name = ?", new String[]{"p1", name}));
        assertEquals("Mama's \"Kitchen\"", name(helper));
    }

    private static String name(Helper helper) throws jsqlite.Exception {
        // Reads the first row; these tests keep at most one row in t.
        Cursor cursor = helper.execSelectSql("SELECT name FROM t", false);
        assertTrue(cursor.moveToFirst());
        String name = cursor.getString(0);
        cursor.close();
        return name;
    }
}
