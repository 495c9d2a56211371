package ke.co.geoeng.poi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.GooglePlacesCP;
import ke.co.geoeng.poi.service.UtilityService;

/** J4: the search screen runs the nearby search page by page, saves the places and shows its progress and errors. */
@RunWith(RobolectricTestRunner.class)
public class RefreshActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.setUpDevice();
    }

    private static RefreshActivity open(String type) {
        Intent intent = new Intent(Host.app(), RefreshActivity.class).putExtra("initial_type", type);
        return Robolectric.buildActivity(RefreshActivity.class, intent).setup().get();
    }

    /** A fix as the device gives it, passed on to the open screen by the location updates. */
    private static void locate(Activity activity) throws Exception {
        Host.giveFix(-1.2864, 36.8172);
        UtilityService.requestLocationUpdates(activity);
        Host.runStarted();
    }

    /** Two taps on the region below the controls, which the activity's gesture detector hears. */
    private static void doubleTap(Activity activity) {
        View region = activity.findViewById(R.id.doubleTapText);
        int[] at = new int[2];
        region.getLocationInWindow(at);
        float x = at[0] + region.getWidth() / 2f, y = at[1] + region.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        long[][] events = {{t, t, MotionEvent.ACTION_DOWN}, {t, t + 50, MotionEvent.ACTION_UP},
                {t + 150, t + 150, MotionEvent.ACTION_DOWN}, {t + 150, t + 200, MotionEvent.ACTION_UP}};
        for (long[] e : events) {
            activity.dispatchTouchEvent(MotionEvent.obtain(e[0], e[1], (int) e[2], x, y, 0));
        }
    }

    private static String progress(Activity activity) {
        return ((TextView) activity.findViewById(R.id.progressText)).getText().toString();
    }

    /**
     * Runs what the app started until the progress text shows the message (each task of the
     * search starts the next one from the main thread), then once more: the message must stay.
     */
    private static void runUntilShown(Activity activity, String expected) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!expected.equals(progress(activity)) && System.currentTimeMillis() < end) {
            Host.runStarted();
        }
        Host.runStarted();
        assertEquals(expected, progress(activity));
    }

    /**
     * Runs the main looper until the detail task reports progress, after every result page; the
     * wait before the next page is asked for holds the main thread for no message.
     */
    private static void runUntilDetailsAreFetched(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!progress(activity).startsWith(activity.getString(R.string.updating)) && System.currentTimeMillis() < end) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("main thread held", System.currentTimeMillis() - start < 3000);
            Thread.sleep(5);
        }
    }

    private static List<String> storedIds() {
        Cursor cursor = Host.app().getContentResolver().query(GooglePlacesCP.PLACES_ID_URI, null,
                "id LIKE ?", new String[]{"%"}, null);
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(cursor.getColumnIndex("id")));
        }
        cursor.close();
        return ids;
    }

    /** A keyword-only search over 20 km, double-tapped and run until its detail task is under way. */
    private static RefreshActivity searchKeywordUntilDetailsAreFetched(String keyword) throws Exception {
        RefreshActivity activity = open("OT");
        Utils.getmSharedPrefs(activity).edit().putString("pref_search_radius", "20000").apply();
        ((EditText) activity.findViewById(R.id.searchText)).setText(keyword);
        locate(activity);
        doubleTap(activity);
        runUntilDetailsAreFetched(activity);
        return activity;
    }

    @Test
    public void doubleTapSearchesEveryPageAndSavesThePlaces() throws Exception {
        RefreshActivity activity = searchKeywordUntilDetailsAreFetched("a");
        runUntilShown(activity, activity.getString(R.string.update_completed));

        // 22 names hold an "a": 20 on the first page, the two farthest on the next.
        List<String> ids = storedIds();
        assertEquals(22, ids.size());
        assertTrue(ids.contains("nbo-place-25"));
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("extra_refresh", false));
    }

    @Test
    public void typeAndOpenNowNarrowTheSearchAlsoAfterARotation() throws Exception {
        ActivityController<RefreshActivity> controller = Robolectric.buildActivity(RefreshActivity.class,
                new Intent(Host.app(), RefreshActivity.class).putExtra("initial_type", "OT")).setup();
        RefreshActivity activity = controller.get();
        Utils.getmSharedPrefs(activity).edit().putString("pref_search_radius", "20000").apply();
        Spinner type = (Spinner) activity.findViewById(R.id.searchType);
        type.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.pref_poi_values)).indexOf("PU") + 1);
        activity.findViewById(R.id.isOpen).performClick();
        // The screen rotates before the search: it searches with the choices it shows.
        activity = controller.recreate().get();
        locate(activity);

        doubleTap(activity);
        runUntilShown(activity, activity.getString(R.string.update_completed));

        // Of the three bars only Msitu Heights is open.
        assertEquals(Collections.singletonList("nbo-place-22"), storedIds());
    }

    @Test
    public void backWhileDetailsAreFetchedKeepsThePlacesFetchedSoFar() throws Exception {
        // The second details request waits until back was pressed, as on a slow network.
        CountDownLatch back = new CountDownLatch(1);
        AtomicInteger details = new AtomicInteger();
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith("details/json") && details.incrementAndGet() == 2) {
                    try { back.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        try {
            RefreshActivity activity = searchKeywordUntilDetailsAreFetched("a");
            activity.onBackPressed();
            back.countDown();
            // The detail task runs on the serial executor: this runs once it has handed on its places.
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.execute(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
        } finally {
            ProxySelector.setDefault(system);
        }
        Host.runStarted();

        int kept = storedIds().size();
        assertTrue("kept " + kept, kept > 0 && kept < 22);
    }

    @Test
    public void searchErrorsShowTheirMessages() throws Exception {
        // Without a fix the search waits for one; back stops it.
        RefreshActivity activity = open("FD");
        doubleTap(activity);
        String waiting = activity.getString(R.string.waiting_loc);
        for (int i = 0; i < 500 && !waiting.equals(progress(activity)); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(waiting, progress(activity));
        activity.onBackPressed();
        Host.runStarted();

        // "Other" searches by keyword only, so one is required.
        activity = open("OT");
        locate(activity);
        doubleTap(activity);
        runUntilShown(activity, activity.getString(R.string.keyword_required));

        // A status other than OK is named.
        activity = open("OT");
        ((EditText) activity.findViewById(R.id.searchText)).setText("zzz");
        locate(activity);
        doubleTap(activity);
        runUntilShown(activity, activity.getString(R.string.error_search, activity.getString(R.string.zero_results)));

        ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
        activity = open("FD");
        locate(activity);
        doubleTap(activity);
        runUntilShown(activity, activity.getString(R.string.net_required));
        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void progressFollowsTheCounts() throws Exception {
        RefreshActivity activity = open("FD");
        RefreshFragment fragment = (RefreshFragment) activity.getSupportFragmentManager().findFragmentByTag("RefreshFragmentTag");
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
        TextView region = (TextView) activity.findViewById(R.id.doubleTapText);

        // A restart sets the maximum to the last index; later updates move the bar.
        fragment.updatePrg(new String[]{"Updating", "0,5,1", "here"});
        assertEquals(4, bar.getMax());
        fragment.updatePrg(new String[]{"Updating", "3,5,0", ""});
        assertEquals(3, bar.getProgress());
        assertEquals("Updating : 3 of 5", progress(activity));
        assertEquals("", region.getText().toString());

        // One item shows no count; no total leaves the bar alone.
        fragment.updatePrg(new String[]{"Saving", "0,1,0", "one"});
        assertEquals("Saving", progress(activity));
        assertEquals(0, bar.getProgress());
        fragment.updatePrg(new String[]{"Processing", "2,0,0", "none"});
        assertEquals("Processing", progress(activity));
        assertEquals(0, bar.getProgress());
        assertEquals("none", region.getText().toString());

        // Numbers that do not parse change nothing.
        fragment.updatePrg(new String[]{"Broken", "x,5,0", "bad"});
        assertEquals("Processing", progress(activity));
        assertEquals("none", region.getText().toString());
    }
}
