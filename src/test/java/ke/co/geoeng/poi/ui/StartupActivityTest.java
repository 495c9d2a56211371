/*
 * Checks the startup maintenance. Places whose endeffective date has passed are deleted from the
 * places provider together with their photo files and media rows, while current places keep
 * theirs. The startup activity finishes once the purge has run, also when it is recreated while
 * the worker is busy. Fixtures are saved through DatabaseService.saveAttractions and
 * PlacesService.loadBitmaps, expire back-dates one row, and photos, isStored and a media query
 * read the outcome through the content resolver.
 */
package ke.co.geoeng.poi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.GooglePlacesCP;
import ke.co.geoeng.poi.service.DatabaseService;
import ke.co.geoeng.poi.service.PlacesService;

/** J10: the startup maintenance purges the expired places with their photos, then closes. */
@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * Taken in setUp; every query and update in these tests goes through it.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.setUpDevice();
        resolver = Host.app().getContentResolver();
        Utils.storeLocation(Host.app(), new LatLng(-1.2864, 36.8172));
    }

    private static Attraction place(String id, String name, double lat, double lng) {
        Attraction attraction = new Attraction();
        attraction.setId(id);
        attraction.setName(name);
        attraction.setDescription(name);
        attraction.setLocation(new LatLng(lat, lng));
        attraction.setPlaceTypes(Collections.singletonList(Place.TYPE_CAFE));
        attraction.setImageFetchStatus(2);
        return attraction;
    }

    /** The files behind the stored photos of a place (null for a media row that is gone). */
    private List<File> photos(String id) {
        List<File> files = new ArrayList<>();
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_ID_URI, null, "id = ?", new String[]{id}, null);
        // image_val holds the photo URIs separated by commas; a missing row or a null value gives
        // an empty list.
        String images = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("image_val")) : null;
        cursor.close();
        for (String uri : images == null ? new String[0] : images.split(",")) {
            Cursor media = resolver.query(Uri.parse(uri), new String[]{"_data"}, null, null, null);
            // Each URI is resolved to its _data path, and a null entry stands for a media row that
            // no longer exists, so the list length still equals the number of stored URIs.
            files.add(media.moveToFirst() ? new File(media.getString(0)) : null);
            media.close();
        }
        return files;
    }

    private boolean isStored(String id) {
        Cursor cursor = resolver.query(GooglePlacesCP.PLACES_ID_URI, null, "id = ?", new String[]{id}, null);
        // Exactly one row means stored; zero means the place was purged.
        boolean stored = cursor.getCount() == 1;
        cursor.close();
        return stored;
    }

    private void expire(String id) {
        ContentValues values = new ContentValues();
        // formatToSQLDate is given minus one day in milliseconds, -86,400,000; the tests rely on
        // the resulting date being past.
        values.put("endeffective", Utils.formatToSQLDate(-TimeUnit.DAYS.toMillis(1)));
        // The update must touch exactly one row, so a mistyped id fails here instead of later as a
        // place that never expired.
        assertEquals(1, resolver.update(GooglePlacesCP.PLACES_URI, values, "id = ?", new String[]{id}));
    }

    @Test
    public void expiredPlacesArePurgedWithTheirPhotosAndTheScreenCloses() throws Exception {
        ArrayList<Attraction> withPhotos = new ArrayList<>(Arrays.asList(
                place("nbo-place-01", "Jacaranda Corner Cafe", -1.28302, 36.818431),
                place("nbo-place-16", "Maktaba Reading Library", -1.2850, 36.8190)));
        DatabaseService.saveAttractions(Host.app(), withPhotos);
        PlacesService.loadBitmaps(Host.app(), withPhotos);
        // The photo loading started above is run here, before the photo lists are read.
        Host.runStarted();
        List<File> expiredPhotos = photos("nbo-place-01");
        List<File> currentPhotos = photos("nbo-place-16");
        // Two photos are expected for the cafe; only the first file is checked to exist on disk.
        assertEquals(2, expiredPhotos.size());
        assertTrue(expiredPhotos.get(0).isFile());
        // Only nbo-place-01 is expired; nbo-place-16 stays current as the control.
        expire("nbo-place-01");

        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        Host.runStarted();

        assertTrue(activity.isFinishing());
        assertFalse(isStored("nbo-place-01"));
        assertTrue(isStored("nbo-place-16"));
        for (File file : expiredPhotos) assertFalse(file + " is left", file.exists());
        // The current place's photo list is compared whole, so neither its URIs nor its files may
        // change during the purge.
        assertEquals(currentPhotos, photos("nbo-place-16"));
        assertTrue(currentPhotos.get(0).isFile());
        // The media rows of the purged photos are gone as well.
        Cursor media = resolver.query(Uri.parse("content://media/external/images/media"), null, null, null, null);
        // After the purge the external images table must hold only the current place's photos, one
        // media row for each.
        assertEquals(currentPhotos.size(), media.getCount());
        media.close();
    }

    /** A stored place without photos whose end date has passed. */
    private void storeExpiredPlace() throws Exception {
        // The place gets no photos, so the purge is checked for a row with an empty image list.
        DatabaseService.saveAttractions(Host.app(), new ArrayList<>(Collections.singletonList(
                place("nbo-place-17", "City Centre Parking Deck", -1.2870, 36.8150))));
        Host.runStarted();
        expire("nbo-place-17");
    }

    @Test
    public void expiredPlacesWithoutPhotosArePurged() throws Exception {
        storeExpiredPlace();

        // The purge is called directly here, with no startup activity involved.
        DatabaseService.purgeOldPlaces(Host.app());
        Host.runStarted();

        assertFalse(isStored("nbo-place-17"));
    }

    @Test
    public void rotationWhileTheTaskRunsStillPurgesAndClosesTheNewScreen() throws Exception {
        storeExpiredPlace();

        // The worker is still busy with an earlier task when the screen rotates.
        CountDownLatch busy = Host.holdWorker();
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();
        // Only the recreated instance is checked for finishing, so the purge's result must reach
        // the new screen and not the destroyed one.
        StartupActivity rotated = controller.recreate().get();
        busy.countDown();
        Host.runStarted();

        assertTrue(rotated.isFinishing());
        assertFalse(isStored("nbo-place-17"));
    }
}
