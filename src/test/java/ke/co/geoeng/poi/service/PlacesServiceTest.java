/*
 * Drives PlacesService and DatabaseService around a device fix at a point in Nairobi. nearby()
 * registers a local receiver, asks for places and returns the list from the single result
 * broadcast. Tests then filter that list by type, save it, or use it for photo loading. Stored
 * rows are read back through GooglePlacesCP via the resolver. The provider's SQLite file is also
 * queried directly over JDBC to check the back_ref columns of the type and image tables. setUp
 * clears the shared preferences and stores the fix, so each test starts with no selected types and
 * a known location. The last test runs the whole chain through MainActivity and checks the photo
 * shown in a list row.
 */
package ke.co.geoeng.poi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.GooglePlacesCP;
import ke.co.geoeng.poi.ui.MainActivity;

/** J2 and J3: the places near a fix are stored, filtered by the selected types, and get their photos. */
@RunWith(RobolectricTestRunner.class)
public class PlacesServiceTest {

    /**
     * The stored location and the fixes the tests give share these coordinates, so distances such
     * as the 19 km exclusion are measured from this point.
     */
    private static final double LAT = -1.2864, LNG = 36.8172;

    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.setUpDevice();
        resolver = Host.app().getContentResolver();
        // commit writes synchronously, so no selected-type set left from an earlier test remains
        // when the services read the preferences.
        Utils.getmSharedPrefs(Host.app()).edit().clear().commit();
        Utils.storeLocation(Host.app(), new LatLng(LAT, LNG));
    }

    /** Asks for the places near the device's fix and returns the list the result broadcast carries. */
    private static ArrayList<Attraction> nearby() throws Exception {
        // The receiver only collects intents. The asserts below require exactly one broadcast
        // carrying RESULT_OK, so a second result or an error result fails the calling test here.
        final List<Intent> results = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(Host.app());
        broadcasts.registerReceiver(receiver, PlacesService.getGooglePlacesIntentFilter());
        PlacesService.requestGooglePlaces(Host.app());
        Host.runStarted();
        // Unregistering stops this receiver before the next request, since
        // onlyPlacesOfTheSelectedTypesAreKept calls nearby() twice.
        broadcasts.unregisterReceiver(receiver);
        assertEquals(1, results.size());
        assertEquals(Activity.RESULT_OK, results.get(0).getIntExtra("resultCode", 0));
        return results.get(0).getParcelableArrayListExtra("resultValue");
    }

    private static Set<String> ids(List<Attraction> attractions) {
        // A TreeSet drops order and duplicate ids, so assertEquals compares which places came back
        // and not the broadcast order.
        Set<String> ids = new TreeSet<>();
        for (Attraction attraction : attractions) ids.add(attraction.getId());
        return ids;
    }

    private static void selectTypes(String... types) {
        // commit makes the selection visible at once to the request that follows.
        Utils.getmSharedPrefs(Host.app()).edit()
                .putStringSet("pref_selected_places", new HashSet<>(Arrays.asList(types))).commit();
    }

    private static Attraction place(String id, String name, double lat, double lng, int fetchStatus) {
        Attraction attraction = new Attraction();
        attraction.setId(id);
        attraction.setName(name);
        attraction.setDescription(name);
        attraction.setLocation(new LatLng(lat, lng));
        attraction.setPlaceTypes(Collections.singletonList(Place.TYPE_RESTAURANT));
        attraction.setImageFetchStatus(fetchStatus);
        return attraction;
    }

    private int fetchStatus(String id) {
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_ID_URI, null, "id = ?", new String[]{id}, null);
        cursor.moveToFirst();
        int status = cursor.getInt(cursor.getColumnIndex("image_fetch"));
        cursor.close();
        return status;
    }

    private List<String> images(String id) {
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_ID_URI, null, "id = ?", new String[]{id}, null);
        cursor.moveToFirst();
        String images = cursor.getString(cursor.getColumnIndex("image_val"));
        cursor.close();
        // image_val holds uris joined by commas, so a null column gives an empty list and a single
        // uri gives a one-element list.
        return images == null ? Collections.<String>emptyList() : Arrays.asList(images.split(","));
    }

    private File mediaFile(String uri) {
        // Looks up the file path of a media uri in its _data column. The result is null when the
        // media store has no row for the uri, and the photo test then fails its assert.
        Cursor cursor = resolver.query(Uri.parse(uri), new String[]{"_data"}, null, null, null);
        try {
            return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** A count over the provider's database file. */
    private static int count(String sql) throws Exception {
        // The path points at the provider's database file under the app's external files
        // directory, so these counts see exactly what the provider wrote. DriverManager needs a
        // jdbc:sqlite driver on the test class path.
        File db = new File(Host.app().getExternalFilesDir(null), "database/poiplaces.db");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            // A COUNT(*) query yields one row, and its single column is the count.
            return result.getInt(1);
        }
    }

    @Test
    public void placesNearAFixAreStored() throws Exception {
        // The fix is given before the request because nearby() asks for places around the device's
        // current fix.
        Host.giveFix(LAT, LNG);
        ArrayList<Attraction> found = nearby();
        assertTrue(ids(found).contains("nbo-place-01"));
        assertFalse("19 km away", ids(found).contains("nbo-place-25"));

        // Saving the returned list, not a built one, ties the stored ids exactly to what the
        // broadcast carried. The "1 = 1" selection below matches every row.
        DatabaseService.saveAttractions(Host.app(), found);
        Host.runStarted();
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_URI, null, "1 = 1", null, null);
        Set<String> rows = new TreeSet<>();
        while (cursor.moveToNext()) rows.add(cursor.getString(cursor.getColumnIndex("id")));
        cursor.close();
        assertEquals(ids(found), rows);
        // Each place's type rows refer back to the result of that place's insert, its row id.
        assertEquals(0, count("SELECT COUNT(*) FROM placestyp t JOIN placestbl p ON t.id = p.id"
                + " WHERE t.back_ref IS NOT p.rowid"));
    }

    @Test
    public void onlyPlacesOfTheSelectedTypesAreKept() throws Exception {
        Host.giveFix(LAT, LNG);
        // One selected type among a place's types is enough: the grill house (restaurant, food)
        // and the pharmacy are the places near with either type.
        selectTypes("PH", "RE");
        assertEquals(new TreeSet<>(Arrays.asList("nbo-place-02", "nbo-place-04")), ids(nearby()));
        // "Other" keeps only places typed point of interest and establishment alone, none of
        // those near; the empty list still comes back as a result.
        selectTypes("OT");
        assertEquals(Collections.emptySet(), ids(nearby()));
    }

    @Test
    public void loadBitmapsStoresUpToThreePhotosPerPlace() throws Exception {
        // The three places give one place with three photos, one whose lookup fails, and one with
        // two photos. All start at status 2, so loadBitmaps has to change each of them.
        ArrayList<Attraction> places = new ArrayList<>(Arrays.asList(
                place("nbo-place-02", "Kilele Grill House", -1.2792, 36.8172, 2),
                place("nbo-unknown", "Nowhere Inn", -1.2864, 36.8100, 2),
                place("nbo-place-01", "Jacaranda Corner Cafe", -1.28302, 36.818431, 2)));
        DatabaseService.saveAttractions(Host.app(), places);
        Host.runStarted();

        PlacesService.loadBitmaps(Host.app(), places);
        Host.runStarted();

        // Here 3 marks a finished fetch and 4 a failed one.
        assertEquals(3, fetchStatus("nbo-place-02"));
        assertEquals(3, images("nbo-place-02").size());
        // Each stored uri must resolve through the media store to an existing .jpeg file, so a uri
        // written without its file fails here.
        for (String uri : images("nbo-place-02")) {
            File file = mediaFile(uri);
            assertTrue(uri + " " + file, file != null && file.isFile() && file.getName().endsWith(".jpeg"));
        }
        // The stand-in does not know this place: the photo lookup fails.
        assertEquals(4, fetchStatus("nbo-unknown"));
        assertEquals(0, images("nbo-unknown").size());
        // nbo-place-01 ends with two photos, so a place with fewer photos than the limit keeps all
        // it has.
        assertEquals(2, images("nbo-place-01").size());
        // Each image row refers back to the result of its own place's update: one row changed.
        assertEquals(0, count("SELECT COUNT(*) FROM placesimg WHERE back_ref IS NOT 1"));
    }

    @Test
    public void listedPlacesShowTheirPhotosAfterAFix() throws Exception {
        // The main list starts a PhotosTask for the rows it shows whose fetch is waiting or
        // failed, then shows each place's first photo from its content://media uri.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runStarted();
        Host.giveFix(LAT, LNG);
        Host.runStarted();

        assertEquals(3, fetchStatus("nbo-place-01"));
        List<String> photos = images("nbo-place-01");
        assertEquals(2, photos.size());
        assertTrue(photos.get(0).startsWith("content://media/"));
        // The row is found by its title text, and its android.R.id.icon view holds the photo.
        ImageView photo = (ImageView) row(activity, "Jacaranda Corner Cafe").findViewById(android.R.id.icon);
        Drawable shown = photo.getDrawable();
        // A row bound again cross-fades from what it showed to the photo Glide decoded.
        if (shown instanceof TransitionDrawable) shown = ((TransitionDrawable) shown).getDrawable(1);
        assertTrue(String.valueOf(shown), shown instanceof GlideDrawable);
    }

    /**
     * Only rows currently laid out as children of the RecyclerView are searched, so a place
     * scrolled out of view is reported as not listed.
     */
    private static View row(MainActivity activity, String name) {
        RecyclerView list = (RecyclerView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.titleText);
            // contentEquals compares against the CharSequence directly, so a styled title still
            // matches its plain text.
            if (title != null && name.contentEquals(title.getText())) return list.getChildAt(i);
        }
        throw new AssertionError(name + " is not listed");
    }
}
