/*
 * Checks, under Robolectric, that the main screen's list fills once a location fix is given. It
 * also checks that the starts-with text filter narrows the list to one row and that the filter-off
 * button brings back the full count. setUp starts the servers and sets up the device before each
 * test, and rows gives every count the test asserts on.
 */
package ke.co.geoeng.poi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.Utils;

/** J1, J1b, J2, J8: the main screen fills its list from a fix, and the text filter narrows it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.setUpDevice();
    }

    private static int rows(MainActivity activity) throws Exception {
        // The count is read only after Host.settle(), so each assertion sees the list as it stands
        // once the work queued by the last action has been run.
        Host.settle();
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void listFillsFromFixAndFilterNarrowsIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runStarted();
        Host.giveFix(-1.2864, 36.8172);
        Host.runStarted();

        int all = rows(activity);
        // The full count is kept for the last assertion and must exceed one; otherwise narrowing
        // to a single row would prove nothing.
        assertTrue("rows after the fix: " + all, all > 1);

        // The filter type is stored before applyFilter is called, so the starts-with rule governs
        // how "Jacaranda" is matched.
        Utils.storeSelectedFilterType(activity, Constants.FILTER_STARTS_WITH);
        activity.applyFilter("Jacaranda");
        assertEquals(1, rows(activity));

        activity.findViewById(R.id.filter_off).performClick();
        assertEquals(all, rows(activity));
    }
}
