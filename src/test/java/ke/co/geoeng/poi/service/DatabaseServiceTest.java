/*
 * Checks three DatabaseService upkeep calls by reading rows back through GooglePlacesCP. Three
 * places are saved with fetch statuses 2, 4 and 5. Then the fetch statuses are reset, one
 * favourite flag is set, and one place's fetch result is written. Host.runStarted is called after
 * each batch of service calls, before rows are read, because the asserts expect every write to
 * have landed by then.
 */
package ke.co.geoeng.poi.service;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Favourite;
import ke.co.geoeng.poi.common.ImageHolder;
import ke.co.geoeng.poi.provider.GooglePlacesCP;

/** J13: the upkeep calls on stored places (fetch status reset, favourite flag, single photo fetch). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.setUpDevice();
    }

    /**
     * Builds an unsaved place with a fixed name, description, location and single library type, so
     * only the id and fetch status differ between rows.
     */
    private static Attraction place(String id, int fetchStatus) {
        Attraction attraction = new Attraction();
        attraction.setId(id);
        attraction.setName("Place " + id);
        attraction.setDescription("Somewhere in Nairobi");
        attraction.setLocation(new LatLng(-1.2864, 36.8172));
        attraction.setPlaceTypes(Collections.singletonList(Place.TYPE_LIBRARY));
        attraction.setImageFetchStatus(fetchStatus);
        return attraction;
    }

    /** image_fetch, favourite and image_val of a stored place. */
    private static String row(String id) {
        Cursor cursor = Host.app().getContentResolver()
                .query(GooglePlacesCP.PLACES_ID_URI, null, "id = ?", new String[]{id}, null);
        cursor.moveToFirst();
        // The row is flattened to "fetch favourite images" with single spaces, so an unset
        // image_val reads as the text "null", as in "1 0 null" for p1.
        String row = cursor.getInt(cursor.getColumnIndex("image_fetch")) + " "
                + cursor.getInt(cursor.getColumnIndex("favourite")) + " "
                + cursor.getString(cursor.getColumnIndex("image_val"));
        cursor.close();
        return row;
    }

    @Test
    public void upkeepCallsUpdateStoredPlaces() throws Exception {
        // p3 is kept in a variable because this same object is changed and passed to
        // updateImageSingleFetch later; its start status 5 is neither 2 nor 4, so the reset leaves
        // it alone.
        Attraction fetched = place("p3", 5);
        DatabaseService.saveAttractions(Host.app(), new ArrayList<>(Arrays.asList(
                place("p1", 2), place("p2", 4), fetched)));
        // The save runs to completion here because the upkeep calls below act on rows it must
        // already have written.
        Host.runStarted();

        // Fetches left running (2) or failed (4) are set back to waiting (1); others stay.
        DatabaseService.cleanImageUpdate(Host.app());
        // The favourite flag of one place only.
        DatabaseService.updateAttraction(Host.app(),
                new Favourite("p2", "Place p2", "LI", new LatLng(-1.2864, 36.8172), 0), true);
        // One place's fetch: its status and its photo.
        fetched.setImageFetchStatus(3);
        ImageHolder photo = new ImageHolder();
        photo.setImageUri(Uri.parse("content://media/external/images/media/7"));
        photo.setAttribution("Njeri W.");
        fetched.setImages(Collections.singletonList(photo));
        DatabaseService.updateImageSingleFetch(Host.app(), fetched, true);
        // Expected after this run: p1 goes 2 to 1 and p2 goes 4 to 1, with favourite 1 on p2
        // alone. p3 is at 3 with its one photo's uri as image_val; the attribution is not part of
        // the row.
        Host.runStarted();

        assertEquals("1 0 null", row("p1"));
        assertEquals("1 1 null", row("p2"));
        assertEquals("3 0 content://media/external/images/media/7", row("p3"));
    }
}
