/*
 * Opens DetailActivity for places stored through DatabaseService, or for an id that is not stored,
 * and checks what the screen shows and does. store writes a place with one credited photo and
 * status 3, then its images, so the credit can be read back. open builds the activity from its
 * launch intent and runs started work so the place details arrive. Tests cover the text fields and
 * distance, the open state and reviews, and the same after a rotation while the worker is held.
 * They also cover the call and website items, loading an unknown id into the provider, and the
 * heart adding and removing a favourite and its fence.
 */
package ke.co.geoeng.poi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationStandIn;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Favourite;
import ke.co.geoeng.poi.common.ImageHolder;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.GooglePlacesCP;
import ke.co.geoeng.poi.service.DatabaseService;
import ke.co.geoeng.poi.service.UtilityService;

/** J5, J6: the detail screen of a stored place, a place loaded by its id, and the heart button. */
@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.setUpDevice();
    }

    /** Stores a place (its id one of the Places stand-in's) with a credited photo. */
    private static void store(String id, String name, String phone, String site) throws Exception {
        Attraction place = new Attraction();
        place.setId(id);
        place.setName(name);
        place.setDescription(name + ", Nairobi");
        place.setAddress("Jacaranda Lane, Nairobi");
        place.setLocation(new LatLng(-1.28302, 36.818431));
        place.setTelephone(phone);
        place.setWebsite(site);
        place.setPlaceTypes(Collections.singletonList(Place.TYPE_CAFE));
        ImageHolder photo = new ImageHolder();
        photo.setImageUri(Uri.parse("content://media/external/images/media/1"));
        // The attribution is HTML; the screen shows only its link text after "Photo: ".
        photo.setAttribution("<a href=\"http://photos.example.com/njeri\">Njeri W.</a>");
        place.setImages(Collections.singletonList(photo));
        place.setImageFetchStatus(3);
        ArrayList<Attraction> places = new ArrayList<>(Collections.singletonList(place));
        DatabaseService.saveAttractions(Host.app(), places);
        // updateImageMultipleFetch writes the stored photo into the place's row, which the credit
        // line on the screen reads.
        DatabaseService.updateImageMultipleFetch(Host.app(), places);
        Host.runStarted();
    }

    private static DetailActivity open(String id) throws Exception {
        Intent intent = DetailActivity.getLaunchIntent(Host.app(), id);
        // setup() runs create, start, resume and visible, so the options menu already exists when
        // tests read it.
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Host.runStarted();
        return activity;
    }

    private static String shown(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A hidden view yields null instead of its text, so every assert on shown() also checks
        // visibility.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int rows(Uri uri, String id) {
        Cursor cursor = Host.app().getContentResolver().query(uri, null, "id = ?", new String[]{id}, null);
        // Zero means no row for the id at that uri.
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void detailShowsDistancePhotoCreditOpenStateAndReviews() throws Exception {
        store("nbo-place-01", "Jacaranda Corner Cafe", null, null);
        DetailActivity activity = open("nbo-place-01");
        // The fix comes after the screen opens and updates are requested from the activity, so the
        // distance comes from an update reaching a running screen.
        Host.giveFix(-1.2864, 36.8172);
        UtilityService.requestLocationUpdates(activity);
        Host.runStarted();

        assertEquals("Jacaranda Corner Cafe", shown(activity, R.id.nameTextView));
        assertEquals("Jacaranda Corner Cafe\nJacaranda Lane, Nairobi", shown(activity, R.id.longDescText));
        String distance = shown(activity, R.id.distanceTextView);
        // The cafe is about 376 m north and 137 m east of the fix, roughly 400 m, which must
        // appear as whole metres followed by "m".
        assertTrue("distance " + distance, distance != null && distance.matches("\\d+m"));
        assertEquals("Photo: Njeri W.", shown(activity, R.id.overlaytext));

        // Open state and reviews come from the Places details.
        activity.findViewById(R.id.isOpen).performClick();
        // Clicking isOpen shows a toast whose text is the open string.
        assertEquals(activity.getString(R.string.open), ShadowToast.getTextOfLatestToast());
        ListView reviews = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, reviews.getAdapter().getCount());
        // getView with a null convert view builds a fresh row for the first review, regardless of
        // what the list has laid out.
        View first = reviews.getAdapter().getView(0, null, reviews);
        assertEquals("Wanjiru K.", ((TextView) first.findViewById(R.id.nameText)).getText().toString());
        assertEquals("5.0", ((TextView) first.findViewById(R.id.ratingText)).getText().toString());
    }

    @Test
    public void openStateAndReviewsAppearAfterARotation() throws Exception {
        store("nbo-place-01", "Jacaranda Corner Cafe", null, null);
        // The worker is still busy with an earlier task when the screen rotates.
        CountDownLatch busy = Host.holdWorker();
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class,
                DetailActivity.getLaunchIntent(Host.app(), "nbo-place-01")).setup();
        // The details must reach this recreated instance, not the one recreate() destroyed.
        DetailActivity rotated = controller.recreate().get();
        // Releasing the latch only after the rotation checks that results finishing late still
        // land on the new screen.
        busy.countDown();
        Host.runStarted();

        rotated.findViewById(R.id.isOpen).performClick();
        assertEquals(rotated.getString(R.string.open), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ListView) rotated.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void callAndWebsiteShowOnlyWhenThePlaceHasThem() throws Exception {
        store("nbo-place-01", "Jacaranda Corner Cafe", "+254 711 200 101", "www.jacarandacafe.example.com");
        DetailActivity activity = open("nbo-place-01");
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(menu.findItem(R.id.call).isVisible());
        assertTrue(menu.findItem(R.id.browser).isVisible());

        activity.onOptionsItemSelected(menu.findItem(R.id.call));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The stored number goes into the tel: uri unchanged, spaces included.
        assertEquals("tel:+254 711 200 101", dial.getDataString());
        activity.onOptionsItemSelected(menu.findItem(R.id.browser));
        assertEquals("http://www.jacarandacafe.example.com", shadowOf(activity).getNextStartedActivity().getDataString());

        // A null phone and an empty website both leave their items hidden, so an empty string
        // counts as no website.
        store("nbo-place-04", "Mlima Pharmacy", null, "");
        menu = shadowOf(open("nbo-place-04")).getOptionsMenu();
        assertFalse(menu.findItem(R.id.call).isVisible());
        assertFalse(menu.findItem(R.id.browser).isVisible());
    }

    @Test
    public void unknownIdIsLoadedIntoTheProvider() throws Exception {
        Utils.storeLocation(Host.app(), new LatLng(-1.2864, 36.8172));
        Intent intent = DetailActivity.getLaunchIntent(Host.app(), "nbo-place-07");
        // Without a place the screen closes at once, and its menu offers no call or website.
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // isFinishing is already true right after setup, before any started work runs; the
        // provider row is checked only after the later run.
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.call).isVisible());
        Host.runStarted();

        Cursor cursor = Host.app().getContentResolver().query(GooglePlacesCP.PLACES_ID_URI, null,
                "id = ?", new String[]{"nbo-place-07"}, null);
        assertTrue(cursor.moveToFirst());
        // The test stored nothing for this id, so the name can only come from the details fetched
        // for it.
        assertEquals("Tumaini Community Hospital", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
    }

    @Test
    public void heartAddsAndRemovesTheFavouriteAndItsFence() throws Exception {
        store("nbo-place-01", "Jacaranda Corner Cafe", null, null);
        // apply updates the in-memory preferences at once, so the toggle is on when the heart is
        // clicked.
        Utils.getmSharedPrefs(Host.app()).edit().putBoolean("pref_toggle_geofence", true).apply();
        DetailActivity activity = open("nbo-place-01");

        // The first click adds one favourites row and one fence keyed by the place id; the second
        // click removes both.
        activity.findViewById(R.id.favFab).performClick();
        Host.runStarted();
        assertEquals(1, rows(GooglePlacesCP.FAV_URI, "nbo-place-01"));
        assertEquals(1, LocationStandIn.getRegisteredGeofences().size());
        assertEquals("nbo-place-01", LocationStandIn.getRegisteredGeofences().get(0).getRequestId());

        activity.findViewById(R.id.favFab).performClick();
        Host.runStarted();
        assertEquals(0, rows(GooglePlacesCP.FAV_URI, "nbo-place-01"));
        assertTrue(LocationStandIn.getRegisteredGeofences().isEmpty());

        // Back hands the favourite to the main screen (request 8).
        activity.onBackPressed();
        // The favourite extra is still set after the second click removed it, so the result
        // carries the place whether or not it is currently a favourite.
        Favourite favourite = shadowOf(activity).getResultIntent().getParcelableExtra("extra_favourite");
        assertEquals("nbo-place-01", favourite.getId());
    }
}
