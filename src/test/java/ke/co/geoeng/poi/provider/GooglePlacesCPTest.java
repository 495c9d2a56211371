/*
 * Exercises the places provider through the app's ContentResolver. Places saved through
 * DatabaseService or inserted as raw values are read back as the list, the detail row, images,
 * favourites and kelections. setUp resets the preferences the list reads (sort order, maximum
 * count, radius in metres) and stores the location all distances are measured from. Test places
 * sit on that location's latitude or longitude at set offsets, so expected distances follow from
 * about 111 m per 0.001 degree near the equator. Batches, per-row deletes, selection binding and
 * an upgrade from an older database file are checked the same way.
 */
package ke.co.geoeng.poi.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.service.DatabaseService;

/** J11: the places provider, reached through a ContentResolver as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlacesCPTest {

    /**
     * Images are inserted against this uri, with the place id carried in the values rather than in
     * the path.
     */
    private static final Uri IMAGES = GooglePlacesCP.PLACES_URI.buildUpon().appendPath("*").appendPath("images").build();
    /**
     * A type clause that any non-negative type id passes, for tests that do not depend on the type
     * selection.
     */
    private static final String ALL = " type_val >= 0";

    private ContentResolver resolver;

    @Before
    public void setUp() {
        Host.setUpDevice();
        resolver = Host.app().getContentResolver();
        // Utils keeps one preferences object for the process, so every setting the list reads is set here.
        Utils.getmSharedPrefs(Host.app()).edit().clear()
                .putString("pref_sortorder", "0").putString("pref_max_poi", "100")
                .putString("pref_spatial_query_radius", "10000").commit();
        // The list measures distance from this point; the last list test shows that with it
        // removed the list is empty.
        Utils.storeLocation(Host.app(), new LatLng(-1.2864, 36.8172));
    }

    /**
     * Builds a place whose description is derived from its name, with image fetch status 1 and the
     * given type ids.
     */
    private static Attraction place(String id, String name, double lat, double lng, float rating, int price, Integer... types) {
        Attraction a = new Attraction();
        a.setId(id);
        a.setName(name);
        a.setDescription(name + " desc");
        a.setLocation(new LatLng(lat, lng));
        a.setRating(rating);
        a.setPriceLevel(price);
        a.setImageFetchStatus(1);
        a.setPlaceTypes(Arrays.asList(types));
        return a;
    }

    private void save(Attraction... places) throws Exception {
        DatabaseService.saveAttractions(Host.app(), new ArrayList<>(Arrays.asList(places)));
        Host.runStarted();
    }

    /**
     * Collects one column of every row as text, in cursor order, and closes the cursor.
     */
    private List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) values.add(cursor.getString(cursor.getColumnIndex(name)));
        cursor.close();
        return values;
    }

    private List<String> listIds(String selection) {
        return column(resolver.query(GooglePlacesCP.PLACES_URI, null, selection, null, null), "id");
    }

    /** A column of one place as the detail screen reads it. */
    private double detail(String id, String name) {
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_ID_URI, null, "id = ?", new String[]{id}, null);
        assertTrue(cursor.moveToFirst());
        double value = cursor.getDouble(cursor.getColumnIndex(name));
        cursor.close();
        return value;
    }

    @Test
    public void savedPlacesAreListedByDistanceWithTypesAndImages() throws Exception {
        // All three lie on the stored latitude: near 0.001 degrees east (about 111 m), mid 0.01
        // (about 1113 m) and far 0.03 (about 3.3 km). All are inside the 10000 m radius, so sort
        // order 0 lists them near, mid, far.
        save(place("far", "Far Cafe", -1.2864, 36.8472, 4f, 2, 15),
                place("near", "Near Bank", -1.2864, 36.8182, 3f, 1, 8),
                place("mid", "Mid Restaurant", -1.2864, 36.8272, 5f, 3, 79, 38));
        // One image for near, as imageid 0.
        resolver.insert(IMAGES, image("near", 0, "content://media/external/images/media/7", null));

        // With no saved type selection, the id clause from Utils still lets all three places
        // through.
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_URI, null, Utils.generatePoiTypeWhere(Host.app(), "type_val"), null, null);
        assertEquals(3, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("near", cursor.getString(cursor.getColumnIndex("id")));
        assertEquals(111, cursor.getDouble(cursor.getColumnIndex("dist")), 2);
        // A place with one type shows its id alone.
        assertEquals("8", cursor.getString(cursor.getColumnIndex("type_val")));
        assertEquals("content://media/external/images/media/7", cursor.getString(cursor.getColumnIndex("image_val")));
        cursor.moveToNext();
        assertEquals("mid", cursor.getString(cursor.getColumnIndex("id")));
        assertEquals(1113, cursor.getDouble(cursor.getColumnIndex("dist")), 10);
        // Several types come as one comma-joined string in no fixed order, so they are compared as
        // sets.
        assertEquals(new HashSet<>(Arrays.asList("79", "38")),
                new HashSet<>(Arrays.asList(cursor.getString(cursor.getColumnIndex("type_val")).split(","))));
        cursor.moveToNext();
        assertEquals("far", cursor.getString(cursor.getColumnIndex("id")));
        cursor.close();
    }

    @Test
    public void distancesAndBearingsHoldDueNorthAsDueEast() throws Exception {
        // 0.01 degrees due north and due east of the stored location.
        save(place("north", "North Gate", -1.2764, 36.8172, 3f, 1, 79),
                place("east", "East Gate", -1.2864, 36.8272, 3f, 1, 79));
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_URI, null, ALL, null, null);
        assertTrue(cursor.moveToFirst());
        // North comes first: its list distance, about 1106 m, is shorter than east's 0.01 degrees
        // of longitude, about 1113 m.
        assertEquals("north", cursor.getString(cursor.getColumnIndex("id")));
        assertEquals(1106, cursor.getDouble(cursor.getColumnIndex("dist")), 2);
        cursor.close();
        // The detail query gives about 1112 m for the same point, so the list and the detail do
        // not compute distance the same way.
        assertEquals(1112, detail("north", "dist"), 2);
        // Bearings are measured from north: 0 for due north and 90 for due east, within 0.1
        // degrees.
        assertEquals(0, detail("north", "az_computed"), 0.1);
        assertEquals(90, detail("east", "az_computed"), 0.1);
    }

    @Test
    public void aRadiusOfPartKilometresBoundsTheListByItsMetres() throws Exception {
        // 1500 m: a place 1.1 km east is in, one 1.9 km east is not.
        Utils.getmSharedPrefs(Host.app()).edit().putString("pref_spatial_query_radius", "1500").commit();
        // in is 0.01 degrees east, about 1113 m, and out is 0.017, about 1892 m, on either side of
        // 1500 m.
        save(place("in", "Inside", -1.2864, 36.8272, 3f, 1, 79),
                place("out", "Outside", -1.2864, 36.8342, 3f, 1, 79));
        assertEquals(Arrays.asList("in"), listIds(ALL));
    }

    @Test
    public void listFollowsSortOrderRatingLimitBoundsAndLocation() throws Exception {
        // Along the stored latitude at about 1 km, 2 km, 3 km and 30 km: names Cedar, Acacia,
        // Baobab, Distant; ratings 4, 3, 5, 5; price levels 1, 3, 2, 1.
        save(place("a", "Cedar", -1.2864, 36.8262, 4f, 1, 79),
                place("b", "Acacia", -1.2864, 36.8352, 3f, 3, 79),
                place("c", "Baobab", -1.2864, 36.8442, 5f, 2, 79),
                place("d", "Distant", -1.2864, 37.0872, 5f, 1, 79));
        SharedPreferences prefs = Utils.getmSharedPrefs(Host.app());

        // Order 0 is nearest first; d, at about 30 km, is outside the 10000 m radius.
        assertEquals(Arrays.asList("a", "b", "c"), listIds(ALL));
        prefs.edit().putString("pref_sortorder", "1").commit();
        // Order 1 is by name: Acacia, Baobab, Cedar.
        assertEquals(Arrays.asList("b", "c", "a"), listIds(ALL));
        prefs.edit().putString("pref_sortorder", "2").commit();
        // Order 2 is by rating, highest first: 5, 4, 3.
        assertEquals(Arrays.asList("c", "a", "b"), listIds(ALL));
        prefs.edit().putString("pref_sortorder", "3").commit();
        // Order 3 is by price level, lowest first: 1, 2, 3.
        assertEquals(Arrays.asList("a", "c", "b"), listIds(ALL));

        prefs.edit().putString("pref_sortorder", "0").commit();
        // The rating clause is ANDed onto the type clause and keeps a (4) and c (5), still nearest
        // first.
        assertEquals(Arrays.asList("a", "c"), listIds(ALL + " AND rating >= 4.0 "));
        prefs.edit().putString("pref_max_poi", "2").commit();
        // A maximum of 2 keeps the two nearest.
        assertEquals(Arrays.asList("a", "b"), listIds(ALL));
        prefs.edit().putString("pref_max_poi", "100").putString("pref_spatial_query_radius", "50000").commit();
        // A 50000 m radius takes in d at about 30 km.
        assertEquals(Arrays.asList("a", "b", "c", "d"), listIds(ALL));

        // Without a stored location the list is empty.
        Utils.removeLocation(Host.app());
        assertEquals(0, listIds(ALL).size());
    }

    @Test
    public void applyBatchReturnsRowsAndResolvesBackReferences() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(GooglePlacesCP.PLACES_URI).withValues(row("p1", 2f)).build());
        // A failing operation is skipped; the rest of the batch still applies.
        ops.add(ContentProviderOperation.newInsert(GooglePlacesCP.PLACES_URI).withValues(row("p1", 2f)).build());
        // The selection's first argument is replaced by the id of result 0, the row the first
        // insert made.
        ops.add(ContentProviderOperation.newUpdate(GooglePlacesCP.PLACES_URI)
                .withSelection("rowid = ?", new String[]{null}).withSelectionBackReference(0, 0)
                .withValue("rating", 4.5).build());
        ContentProviderResult[] results = resolver.applyBatch("ke.co.geoeng.provider.place", ops);

        // A selection that is true for every row, with no type clause.
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_URI, null, " 1 = 1", null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getCount());
        // The only row is the one the first insert made, and the back-referenced update set its
        // rating.
        assertEquals(ContentUris.parseId(results[0].uri), cursor.getLong(cursor.getColumnIndex("_id")));
        assertEquals(4.5, cursor.getDouble(cursor.getColumnIndex("rating")), 0.001);
        // The update's result carries the count of rows it changed.
        assertEquals(Integer.valueOf(1), results[2].count);
        cursor.close();
    }

    @Test
    public void aBatchThatThrowsIsRolledBack() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(GooglePlacesCP.PLACES_URI).withValues(row("p1", 2f)).build());
        // No insert takes a single favourite's uri.
        ops.add(ContentProviderOperation.newInsert(Uri.withAppendedPath(GooglePlacesCP.FAV_URI, "p1")).withValues(fav("p1", "RE")).build());
        // The IllegalArgumentException for the unsupported uri reaches the caller.
        try {
            resolver.applyBatch("ke.co.geoeng.provider.place", ops);
            fail("an unsupported uri was accepted");
        } catch (IllegalArgumentException expected) {
        }
        // The next batch commits only its own rows.
        ops.clear();
        ops.add(ContentProviderOperation.newInsert(GooglePlacesCP.PLACES_URI).withValues(row("p2", 2f)).build());
        resolver.applyBatch("ke.co.geoeng.provider.place", ops);
        // p1 is absent, so the first batch's insert was undone along with the rest of that batch.
        assertEquals(Arrays.asList("p2"), listIds(" 1 = 1"));
    }

    @Test
    public void aPlaceUriDeletesItsOwnRowOnly() {
        // row places both places at about 111 m, inside the radius, each with rating 2.
        Uri first = resolver.insert(GooglePlacesCP.PLACES_URI, row("p1", 2f));
        resolver.insert(GooglePlacesCP.PLACES_URI, row("p2", 2f));
        // The selection on a place uri only narrows that row.
        assertEquals(1, resolver.delete(first, "rating < ?", new String[]{"3"}));
        assertEquals(Arrays.asList("p2"), listIds(" 1 = 1"));
    }

    @Test
    public void storedPlacesOutliveAnUpgradeOverSeveralVersions() throws Exception {
        save(place("north", "North Gate", -1.2764, 36.8172, 3f, 1, 79));
        ContentProviderClient client = resolver.acquireContentProviderClient("ke.co.geoeng.provider.place");
        // The provider is shut down and its client closed so the database file can be changed
        // directly.
        client.getLocalContentProvider().shutdown();
        client.close();
        // The file as version 3 left it: no image and type indexes, no kelections, latitude as X.
        jsqlite.Database db = new jsqlite.Database();
        db.open(new File(Host.app().getExternalFilesDir(null), "database/poiplaces.db").getPath(),
                jsqlite.Constants.SQLITE_OPEN_READWRITE, null);
        db.exec("DROP INDEX images_idx_id; DROP INDEX types_idx_id; SELECT DropGeoTable('kelectionstbl');"
                + " UPDATE placestbl SET geom = SwapCoordinates(geom);", null);
        db.close();
        // Marking the file as version 3 makes the next provider start run the upgrade from there.
        Host.app().getSharedPreferences("pref_spatialite", 0).edit().putInt("version", 3).commit();
        // Registering the provider again makes the next query open the changed file.
        Robolectric.setupContentProvider(GooglePlacesCP.class, "ke.co.geoeng.provider.place");

        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_URI, null, ALL, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("north", cursor.getString(cursor.getColumnIndex("id")));
        // The distance is the same 1106 m as on a fresh file, so the upgrade from 3 restores the
        // coordinate order swapped above.
        assertEquals(1106, cursor.getDouble(cursor.getColumnIndex("dist")), 2);
        cursor.close();
        // The kelections table, dropped above, accepts and returns rows again.
        resolver.insert(GooglePlacesCP.KELECTIONS_URI, kelection("k1", 36.8182, "open"));
        assertEquals(Arrays.asList("k1"), column(resolver.query(GooglePlacesCP.KELECTIONS_URI, null,
                "ke_status = ?", new String[]{"open"}, null), "id"));
    }

    @Test
    public void selectionArgumentsReachTheirPlaceholders() throws Exception {
        // Statuses 2, 4 and 3 at 0.01, 0.02 and 0.03 degrees east, so the list order is p2, p4,
        // p3.
        Attraction fetching = place("p2", "Two", -1.2864, 36.8272, 3f, 1, 79);
        fetching.setImageFetchStatus(2);
        Attraction failed = place("p4", "Four", -1.2864, 36.8372, 3f, 1, 79);
        failed.setImageFetchStatus(4);
        Attraction fetched = place("p3", "Three", -1.2864, 36.8472, 3f, 1, 79);
        fetched.setImageFetchStatus(3);
        save(fetching, failed, fetched);

        // DatabaseService passes the place id and then its row id, which no '?' takes.
        Cursor one = resolver.query(GooglePlacesCP.PLACES_ID_URI, null, "id = ?", new String[]{"p2", "1"}, null);
        assertEquals(1, one.getCount());
        one.moveToFirst();
        assertEquals("Two", one.getString(one.getColumnIndex("name")));
        assertEquals(1113, one.getDouble(one.getColumnIndex("dist")), 10);
        one.close();

        // Two images of p2 with different imageid values; both placeholders must be bound to pick
        // only the second attribution.
        resolver.insert(IMAGES, image("p2", 0, "content://media/1", "By Ann"));
        resolver.insert(IMAGES, image("p2", 1, "content://media/2", "By Bob"));
        assertEquals(Arrays.asList("By Bob"), column(resolver.query(GooglePlacesCP.IMAGE_ATTR_URI, null,
                "id = ? AND image_val = ?", new String[]{"p2", "content://media/2"}, null), "image_attr"));

        ContentValues refetch = new ContentValues();
        refetch.put("image_fetch", 1);
        // Both placeholders are bound, so the rows with status 2 and 4 change and the row with
        // status 3 does not.
        assertEquals(2, resolver.update(GooglePlacesCP.PLACES_URI, refetch, "image_fetch = ? OR image_fetch = ?", new String[]{"2", "4"}));
        // Read in list order p2, p4, p3.
        assertEquals(Arrays.asList("1", "1", "3"), column(resolver.query(GooglePlacesCP.PLACES_URI, null, ALL, null, null), "image_fetch"));

        resolver.insert(GooglePlacesCP.FAV_URI, fav("p2", "RE"));
        resolver.insert(GooglePlacesCP.FAV_URI, fav("p3", "BA"));
        Utils.getmSharedPrefs(Host.app()).edit().putStringSet("pref_selected_places", new HashSet<>(Arrays.asList("RE"))).commit();
        // With only RE selected, the favourites clause is IN ('RE'), which keeps p2 and drops p3.
        assertEquals(Arrays.asList("p2"), column(resolver.query(GooglePlacesCP.FAV_URI, null, Utils.generateInWhere(Host.app(), "type"), null, null), "id"));
        // As in the detail query above, the extra argument finds no placeholder, and one favourite
        // is still removed.
        assertEquals(1, resolver.delete(GooglePlacesCP.FAV_URI, "id = ?", new String[]{"p2", "1"}));
        // A null selection lists every remaining favourite.
        assertEquals(Arrays.asList("p3"), column(resolver.query(GooglePlacesCP.FAV_URI, null, null, null, null), "id"));
    }

    @Test
    public void kelectionsAreListedByDistanceWithinBounds() {
        resolver.insert(GooglePlacesCP.KELECTIONS_URI, kelection("k1", 36.8472, "open"));
        resolver.insert(GooglePlacesCP.KELECTIONS_URI, kelection("k2", 36.8182, "open"));
        resolver.insert(GooglePlacesCP.KELECTIONS_URI, kelection("k3", 36.8272, "closed"));
        resolver.insert(GooglePlacesCP.KELECTIONS_URI, kelection("k4", 37.2172, "open"));
        // k3 is dropped by its status and k4, about 44.5 km east, by the 10000 m radius; k2 at
        // about 111 m comes before k1 at about 3.3 km.
        assertEquals(Arrays.asList("k2", "k1"), column(resolver.query(GooglePlacesCP.KELECTIONS_URI, null,
                "ke_status = ?", new String[]{"open"}, null), "id"));
    }

    /**
     * Raw values for one place, about 111 m east of the stored location, with the given rating.
     */
    private static ContentValues row(String id, float rating) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", id);
        v.put("desc", id);
        v.put("rating", rating);
        v.put("latitude", -1.2864);
        v.put("longitude", 36.8182);
        v.put("source", "Google");
        v.put("dateadded", "2024-01-01 00:00:00.000");
        v.put("starteffective", "2024-01-01 00:00:00.000");
        v.put("endeffective", "2099-01-01 00:00:00.000");
        v.put("favourite", 0);
        return v;
    }

    /**
     * The attribution may be null, as the first list test relies on.
     */
    private static ContentValues image(String id, int imageId, String uri, String attr) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("imageid", imageId);
        v.put("image_val", uri);
        v.put("image_attr", attr);
        return v;
    }

    /**
     * A favourite 0.01 degrees east of the stored location, about 1113 m away.
     */
    private static ContentValues fav(String id, String type) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", id);
        v.put("type", type);
        v.put("latitude", -1.2864);
        v.put("longitude", 36.8272);
        return v;
    }

    /**
     * A kelection on the stored latitude, at the given longitude and with the given status.
     */
    private static ContentValues kelection(String id, double lng, String status) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("google_name", id);
        v.put("iebc_name", id);
        v.put("latitude", -1.2864);
        v.put("longitude", lng);
        v.put("ke_status", status);
        return v;
    }
}
