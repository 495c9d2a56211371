/*
 * Drives the settings screen under Robolectric as a user would: open taps the list row of a dialog
 * preference and returns its dialog, and button picks a toggle from the type grid by its adapter
 * item. The tests then press check-all, OK or cancel and read the outcome back through Utils. Each
 * test gets a fresh activity after the device is set up, and Host.settle runs after each click
 * that opens or closes a dialog, before its effect is checked. Expected type sets are built from
 * the declared type values in resources.
 */
package ke.co.geoeng.poi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.preference.DialogPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.view.RadiusView;

/** J9: the settings screen and its place-type and radius preferences. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Built afresh in setUp for each test; open and declaredTypes both read from it.
     */
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUpDevice();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the row of the preference with this key, as a user opens it, and returns its dialog. */
    private Dialog open(String key) throws Exception {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        DialogPreference preference = (DialogPreference) fragment.findPreference(key);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        // Rows are matched by identity with the preference object, so only that preference's row
        // is clicked; if none matches, nothing is clicked and the assertNotNull below fails,
        // naming the key.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
        Host.settle();
        assertNotNull(key + " opened no dialog", preference.getDialog());
        return preference.getDialog();
    }

    /** The grid button for this type value, as the grid's adapter makes it. */
    private static ToggleButton button(Dialog dialog, String value) {
        GridView grid = dialog.findViewById(R.id.grdButtons);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items are compared by their toString, so the value must equal the adapter item's
            // text exactly, e.g. "BA"; getView with a null convertView builds a new button instead
            // of reusing one.
            if (value.equals(grid.getAdapter().getItem(i).toString())) {
                return (ToggleButton) grid.getAdapter().getView(i, null, grid);
            }
        }
        throw new AssertionError("no button " + value);
    }

    /** The declared type values, which are also the stored default. */
    private Set<String> declaredTypes() {
        // A new set is made on each call, so a test may add or remove entries freely.
        return new HashSet<>(Arrays.asList(activity.getResources().getStringArray(R.array.pref_poi_values)));
    }

    @Test
    public void checkAllThenOneButtonOffIsSavedForUtils() throws Exception {
        Dialog dialog = open("pref_selected_places");
        dialog.findViewById(R.id.checkall).performClick();
        button(dialog, "BA").performClick();
        dialog.findViewById(R.id.pinok_but).performClick();
        Host.settle();

        // Expected is the declared types plus "OT", which check-all also turns on, minus "BA", the
        // one button switched off before OK.
        Set<String> expected = declaredTypes();
        expected.add("OT");
        expected.remove("BA");
        assertFalse(dialog.isShowing());
        assertEquals(expected, Utils.getmPoiTypes(activity));
    }

    @Test
    public void cancelKeepsTheStoredTypesAndOtherClearsTheRest() throws Exception {
        Dialog dialog = open("pref_selected_places");
        dialog.findViewById(R.id.checkall).performClick();
        dialog.findViewById(R.id.pincancel_but).performClick();
        Host.settle();
        // Cancel after check-all leaves the stored set at the declared default, with no "OT"
        // added.
        assertEquals(declaredTypes(), Utils.getmPoiTypes(activity));

        dialog = open("pref_selected_places");
        // Turning only "OT" on and pressing OK must leave "OT" as the sole stored type, so the
        // other types are cleared.
        button(dialog, "OT").performClick();
        dialog.findViewById(R.id.pinok_but).performClick();
        Host.settle();
        assertEquals(new HashSet<>(Arrays.asList("OT")), Utils.getmPoiTypes(activity));
    }

    @Test
    public void aRecycledButtonShowsTheStateOfItsNewEntry() throws Exception {
        Dialog dialog = open("pref_selected_places");
        GridView grid = dialog.findViewById(R.id.grdButtons);
        ToggleButton food = button(dialog, "FD");
        assertTrue(food.isChecked());
        // Scrolling hands the checked button back for "other", which is not stored.
        int other = grid.getAdapter().getCount() - 1;
        // The checked food button is passed as convertView for the last entry; getView must set
        // the state from the new entry, not keep the checked state it was handed.
        assertFalse(((ToggleButton) grid.getAdapter().getView(other, food, grid)).isChecked());
    }

    @Test
    public void radiusPreferenceOpensWithItsRadiusView() throws Exception {
        Dialog dialog = open("pref_spatial_query_radius");
        assertTrue(dialog.findViewById(R.id.drawPanel) instanceof RadiusView);
        dialog.findViewById(R.id.pincancel_but).performClick();
        Host.settle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aDrawnRadiusIsSavedForUtils() throws Exception {
        Dialog dialog = open("pref_spatial_query_radius");
        // A stroke out to the panel's corner, beyond the outer ring, draws the largest radius.
        RadiusView panel = dialog.findViewById(R.id.drawPanel);
        long t = SystemClock.uptimeMillis();
        // The stroke starts at the panel's centre and moves to 0,0, the top-left corner, the point
        // farthest from the centre.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, panel.getWidth() / 2f, panel.getHeight() / 2f, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 0, 0, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 0, 0, 0));
        dialog.findViewById(R.id.pinok_but).performClick();
        Host.settle();

        assertFalse(dialog.isShowing());
        // 20000 is the radius this test expects the largest drawn stroke to store, read back
        // through Utils.
        assertEquals(20000, Utils.getmSpatialQueryRadius(activity));
    }
}
