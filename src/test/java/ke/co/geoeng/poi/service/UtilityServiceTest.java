/*
 * Exercises UtilityService's geofence, location and activity paths, with LocationStandIn and
 * WatchStandIn recording what is registered and sent. It also checks KenyaAttractions'
 * closest-city lookup and its location request settings. The fence test stores a place with
 * photos, marks two favourites and registers fences from the database. It then moves the fix
 * inside the fence and checks the notification, vibration and watch data item. Finally it moves
 * outside and checks that notifications are cleared and a "/clear" message is sent. The update
 * test registers receivers on UtilityService's filters and counts the rebroadcasts as fixes and
 * activity results arrive. setUp resets WatchStandIn so nodes and messages from earlier tests do
 * not carry over.
 */
package ke.co.geoeng.poi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationStandIn;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.WatchStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ke.co.geoeng.poi.Host;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Favourite;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.KenyaAttractions;

/** J7 geofence alerts and J8 location and activity updates through UtilityService. */
@RunWith(RobolectricTestRunner.class)
public class UtilityServiceTest {

    private Application app;
    /**
     * Every receiver that listen registers adds to this one list, so entries keep arrival order
     * across both filters; the update test relies on index 1 being the activity result.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.startServers();
        Host.setUpDevice();
        app = Host.app();
        WatchStandIn.reset();
    }

    private void listen(IntentFilter filter) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** A stored restaurant (type "RE") with the photos that fetching them (J3) gives. */
    private void storePlace(String id, String name, LatLng location) throws Exception {
        Attraction place = new Attraction();
        place.setId(id);
        place.setName(name);
        place.setDescription("Grill house");
        place.setLocation(location);
        place.setPlaceTypes(Collections.singletonList(79));
        place.setImageFetchStatus(1);
        ArrayList<Attraction> list = new ArrayList<>(Collections.singletonList(place));
        DatabaseService.saveAttractions(app, list);
        // The place row must exist before loadBitmaps writes its photos, hence the run in between.
        Host.runStarted();
        // The photos stored here are what the notification picture and the watch image asset are
        // later asserted on.
        PlacesService.loadBitmaps(app, list);
        Host.runStarted();
    }

    @Test
    public void favouriteFenceNotifiesOnEnterAndClearsOnExit() throws Exception {
        LatLng grill = new LatLng(-1.2864, 36.8172);
        Utils.storeLocation(app, grill);
        // The selection holds RE and CA but not BA, the bank favourite's code. After
        // addGeofencesFromDb, only the grill's fence is expected.
        Utils.getmSharedPrefs(app).edit().putStringSet("pref_selected_places", new HashSet<>(Arrays.asList("RE", "CA"))).commit();
        storePlace("nbo-place-02", "Zebra Grill", grill);
        DatabaseService.addFavourite(app, new Favourite("nbo-place-02", "Zebra Grill", "RE", grill, 0), true);
        DatabaseService.addFavourite(app, new Favourite("bank1", "Rhino Bank", "BA", new LatLng(-1.2870, 36.8175), 0), true);
        Host.runStarted();
        // The watch node is connected before the entering fix, because the test then expects a
        // data item to reach the watch.
        WatchStandIn.setConnectedNodes("watch");

        // This fix is about 0.11 degrees of latitude, roughly 12 km, from the grill, so fences are
        // registered from outside and the later move counts as an entry.
        Host.giveFix(-1.40, 36.90);
        UtilityService.addGeofencesFromDb(app);
        Host.runStarted();
        List<Geofence> fences = LocationStandIn.getRegisteredGeofences();
        assertEquals(1, fences.size());
        assertEquals("nbo-place-02", fences.get(0).getRequestId());

        // This fix is 0.0006 degrees of latitude, about 67 m, south of the grill, which must fall
        // inside the registered fence.
        Host.giveFix(-1.2870, 36.8172);
        Host.runStarted();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 100, so the service has to post it under that id.
        Notification shown = shadowOf(manager).getNotification(100);
        assertEquals("Zebra Grill", shown.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        assertEquals(500L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The "/attraction" data item carries a list of DataMaps under "extra_attractions"; the
        // entered place is its first entry.
        DataMap sent = WatchStandIn.getDataItem("/attraction").getDataMap().getDataMapArrayList("extra_attractions").get(0);
        assertEquals("Zebra Grill", sent.getString("extra_name"));
        assertNotNull(sent.getAsset("extra_image"));

        // The exit check reads message 0, so no other message may reach the watch earlier in this
        // test.
        Host.giveFix(-1.40, 36.90);
        Host.runStarted();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals("/clear", WatchStandIn.getSentMessages().get(0).path);
    }

    @Test
    public void locationAndActivityUpdatesAreStoredAndRebroadcast() throws Exception {
        listen(UtilityService.getLocationUpdatedIntentFilter());
        listen(UtilityService.getUserActivityUpdatedIntentFilter());
        UtilityService.requestLocationUpdates(app);
        UtilityService.requestUserAction(app);
        Host.runStarted();
        // Both requests are made before any fix, and the empty list confirms that registering
        // alone broadcasts nothing.
        assertTrue(received.isEmpty());

        Host.giveFix(-1.30, 36.80);
        Host.runStarted();
        assertEquals(new LatLng(-1.30, 36.80), Utils.loadLocation(app));
        // A fix given with only latitude and longitude is stored with height 0.
        assertEquals(0.0, Utils.loadLocationHeight(app), 0.0);
        assertEquals(1, received.size());

        // WALKING at confidence 90 is the sole detected activity, so it is the most probable one
        // read back with extractResult.
        ActivityRecognitionResult walking = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.WALKING, 90),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        LocationStandIn.sendActivityRecognitionResult(app, walking);
        Host.runStarted();
        assertEquals(2, received.size());
        assertEquals(DetectedActivity.WALKING,
                ActivityRecognitionResult.extractResult(received.get(1)).getMostProbableActivity().getType());
    }

    @Test
    public void closestCityIsTheNearestEvenAtACityItself() {
        // A null location gives null rather than a city code. The loop requires each city's own
        // point to return its own key, so a zero distance must win and no two cities may share a
        // point.
        assertNull(KenyaAttractions.getClosestCity(null));
        assertEquals("NRB", KenyaAttractions.getClosestCity(new LatLng(-1.2864, 36.8172)));
        assertEquals("MSA", KenyaAttractions.getClosestCity(new LatLng(-4.05, 39.66)));
        for (Map.Entry<String, LatLng> city : KenyaAttractions.KENYA_CITY_LOCATIONS.entrySet()) {
            assertEquals(city.getKey(), KenyaAttractions.getClosestCity(city.getValue()));
        }
    }

    private LocationRequest requestFor(String setting) {
        // commit stores the setting before createLocationRequest reads it.
        Utils.getmSharedPrefs(app).edit().putString("pref_location_settings", setting).commit();
        return KenyaAttractions.createLocationRequest(app);
    }

    @Test
    public void locationRequestFollowsTheLocationSetting() {
        LocationRequest high = requestFor("1");
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, high.getPriority());
        assertEquals(5000, high.getInterval());
        LocationRequest balanced = requestFor("2");
        assertEquals(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, balanced.getPriority());
        assertEquals(60000, balanced.getInterval());
        assertEquals(30000, balanced.getFastestInterval());
        LocationRequest low = requestFor("3");
        assertEquals(LocationRequest.PRIORITY_LOW_POWER, low.getPriority());
        assertEquals(100000, low.getInterval());
        assertEquals(50000, low.getFastestInterval());
        // Setting "4" is checked for priority only. "7", outside 1 to 4, gets the same balanced
        // priority and 60000 ms interval as "2".
        assertEquals(LocationRequest.PRIORITY_NO_POWER, requestFor("4").getPriority());
        LocationRequest other = requestFor("7");
        assertEquals(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, other.getPriority());
        assertEquals(60000, other.getInterval());
    }
}
