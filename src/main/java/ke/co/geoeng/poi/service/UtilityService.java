/*
 * Runs the app's location work in the background as an IntentService. The static helpers start it
 * with an explicit intent carrying an action string, and onHandleIntent sends each action to a
 * private method, one intent at a time on the worker thread. Geofences are built from favourites,
 * taken either from the content provider or from a passed list, and are registered with a
 * broadcast PendingIntent to UtilityReceiver. A geofence event with TRIGGER_ACTION shows an
 * attraction notification on entry, and on exit it cancels that notification and tells wearable
 * nodes to clear theirs. Location and activity requests register PendingIntents that point back at
 * this service; the resulting updates are stored (location) and re-broadcast locally to receivers
 * built from the two IntentFilter getters.
 */
package ke.co.geoeng.poi.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import ke.co.geoeng.poi.R;
import ke.co.geoeng.poi.common.Attraction;
import ke.co.geoeng.poi.common.Constants;
import ke.co.geoeng.poi.common.Favourite;
import ke.co.geoeng.poi.common.ImageHolder;
import ke.co.geoeng.poi.common.Utils;
import ke.co.geoeng.poi.provider.GooglePlacesCP;
import ke.co.geoeng.poi.provider.KenyaAttractions;
import ke.co.geoeng.poi.ui.DetailActivity;

/**
 * Provides geofence, current location and activity updates
 */

public class UtilityService extends IntentService {

    /**
     * Serves as the log tag and, through the constructor, as the name of the IntentService worker
     * thread.
     */
    private static final String TAG = UtilityService.class.getSimpleName();
    /**
     * Bitwise OR of three transition flags, so each geofence reports entering, dwelling and
     * leaving. geofenceTriggered acts only on enter and exit.
     */
    private static final int TRIGGER_TRANSITION = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_EXIT;
    /**
     * Geofences stay registered until they are removed by id through removeGeofencesFromList.
     */
    private static final long EXPIRATION_DURATION = Geofence.NEVER_EXPIRE;
    /**
     * The action strings below are set on explicit intents to this service and compared in
     * onHandleIntent to choose a handler, so each one must be distinct.
     */
    private static final String ACTION_ADD_GEOFENCES_LIST = "add_geofences_list";
    private static final String ACTION_REMOVE_GEOFENCES_LIST = "remove_geofences_list";
    /**
     * Intents with this action are read as geofencing events and handled by geofenceTriggered.
     */
    private static final String TRIGGER_ACTION = "geofence_trigger";

    private static final String ACTION_REQUEST_ACTIVITY = "request_user_activity";
    /**
     * Used both as the action of the PendingIntent the activity API fires back and as the local
     * broadcast filter, because userActivityUpdated re-broadcasts the incoming intent unchanged.
     */
    private static final String ACTION_ACTIVITY_UPDATED = "user_activity_updated";

    private static final String ACTION_ADD_GEOFENCES = "add_geofences_db";

    private static final String ACTION_REQUEST_LOCATION = "request_location";

    /**
     * Same dual role as the activity action: the fused location PendingIntent uses it, and
     * locationUpdated re-broadcasts under it.
     */
    private static final String ACTION_LOCATION_UPDATED = "location_updated";
    private static final String ACTION_CLEAR_NOTIFICATION = "clear_notification";

    private static final String ACTION_FAKE_UPDATE = "fake_update";

    private static final String ACTION_CLEAR_REMOTE_NOTIFICATIONS = "clear_remote_notifications";

    /**
     * One extra key is shared by the add extra (a Parcelable list of Favourite) and the remove
     * extra (a list of id strings), so each reader must fetch it with the matching typed getter.
     */
    private static final String GEOFENCE_ID = "extra_geofence_favourite";
    /**
     * Column name handed to Utils.generateInWhere to build the filter for the favourites query.
     */
    private static final String TYPE_KEY = "type";
    /**
     * A single fixed id means at most one attraction notification shows at a time. A new notify
     * replaces it, and clearNotificationInternal cancels it.
     */
    private static final int NOTIFICATION_ID = 100;
    /**
     * Message path sent to every connected node to ask it to clear the attraction notification;
     * the message has no payload.
     */
    private static final String WEARABLE_MESSAGE_CLEAR = "/clear";
    /**
     * Pixel size, 640 by 400, at which Glide decodes the two images sent to the wearable.
     */
    private static final int WEAR_ICON_WIDTH = 640;
    private static final int WEAR_ICON_HEIGHT = 400;
    /**
     * Duration in milliseconds passed to Vibrator.vibrate.
     */
    private static final long VIBRATION_DURATION = 500L;

    /**
     * Keys of each DataMap inside the "/attraction" data item; whatever reads the item must use
     * the same strings.
     */
    private static final String EXTRA_ID = "extra_id";
    private static final String EXTRA_LONG_ID = "extra_long_id";
    private static final String EXTRA_NAME = "extra_name";
    private static final String EXTRA_DESCRIPTION = "extra_description";
    private static final String EXTRA_LOCATION_LAT = "extra_location_lat";
    private static final String EXTRA_LOCATION_LNG = "extra_location_lng";
    private static final String EXTRA_USER_DISTANCE = "extra_distance";
    private static final String EXTRA_CITY = "extra_city";
    private static final String EXTRA_IMAGE = "extra_image";
    private static final String EXTRA_IMAGE_SECONDARY = "extra_image_secondary";
    private static final String EXTRA_ATTRACTIONS = "extra_attractions";
    private static final String EXTRA_TIMESTAMP = "extra_timestamp";

    /**
     * Static, so a PendingIntent built once is reused by later service instances while the process
     * lives. Both are created lazily on first use.
     */
    private static PendingIntent mActivityRecognitionIntent;
    private static PendingIntent mGeofencePendingIntent;

    /**
     * Register a LocalBroadcastManager receiver with this filter to get the location intents
     * re-sent by locationUpdated.
     */
    public static IntentFilter getLocationUpdatedIntentFilter() {
        return new IntentFilter(ACTION_LOCATION_UPDATED);
    }
    public static IntentFilter getUserActivityUpdatedIntentFilter() {
        return new IntentFilter(ACTION_ACTIVITY_UPDATED);
    }
    /**
     * Starts the service with ACTION_FAKE_UPDATE and the boolean extra "test_microapp".
     */
    public static void triggerWearTest(Context context, boolean isTest) {

        Intent fakeUpdateIntent = new Intent(context, UtilityService.class);
        fakeUpdateIntent.setAction(ACTION_FAKE_UPDATE);
        fakeUpdateIntent.putExtra("test_microapp", isTest);
        context.startService(fakeUpdateIntent);
    }

    /**
     * Starts this service to add geofences for the favourites stored in the database.
     *
     * @param context Context.
     */
    public static void addGeofencesFromDb(Context context) {

        // A null context makes the call do nothing; the other start helpers share this guard.
        if (context == null) {
            return;
        }
        Intent localIntent = new Intent(context, UtilityService.class);
        localIntent.setAction(ACTION_ADD_GEOFENCES);
        context.startService(localIntent);
    }

    /**
     * The list travels as a Parcelable ArrayList extra under GEOFENCE_ID and is read back by
     * addGeofencesFromListInternal.
     */
    public static void addGeofencesFromList(Context context, ArrayList<Favourite> geofenceList) {
        if (context == null) {
            return;
        }
        Intent addGeofencesIntent = new Intent(context, UtilityService.class);
        addGeofencesIntent.setAction(ACTION_ADD_GEOFENCES_LIST);
        addGeofencesIntent.putExtra(GEOFENCE_ID, geofenceList);
        context.startService(addGeofencesIntent);
    }

    /**
     * The strings must be the request ids the geofences were added with, which
     * createPoiGeofenceList takes from Favourite.getId.
     */
    public static void removeGeofencesFromList(Context context, ArrayList<String> geofenceList) {

        if (context == null) {
            return;
        }

        Intent removeGeofenceIntent = new Intent(context, UtilityService.class);
        removeGeofenceIntent.setAction(ACTION_REMOVE_GEOFENCES_LIST);
        removeGeofenceIntent.putExtra(GEOFENCE_ID, geofenceList);
        context.startService(removeGeofenceIntent);
    }

    public static void requestLocationUpdates(Context context) {

        if (context == null) {
            return;
        }
        Intent locationServiceIntent = new Intent(context, UtilityService.class);
        locationServiceIntent.setAction(ACTION_REQUEST_LOCATION);
        context.startService(locationServiceIntent);

    }

    public static void requestUserAction(Context context) {

        if (context == null) {
            return;
        }
        Intent activityServiceIntent = new Intent(context, UtilityService.class);
        activityServiceIntent.setAction(ACTION_REQUEST_ACTIVITY);
        context.startService(activityServiceIntent);
    }

    public static void clearNotification(Context context) {

        if (context == null) {
            return;
        }
        Intent clearNotificationIntent = new Intent(context, UtilityService.class);
        clearNotificationIntent.setAction(ACTION_CLEAR_NOTIFICATION);
        context.startService(clearNotificationIntent);
    }


    /**
     * Builds the intent without starting it. showNotification wraps it as the delete intent, so
     * dismissing the notification clears the wearable copies.
     */
    public static Intent getClearRemoteNotificationsIntent(Context context) {
        Intent clearRemoteNotificationsIntent = new Intent(context, UtilityService.class);
        clearRemoteNotificationsIntent.setAction(ACTION_CLEAR_REMOTE_NOTIFICATIONS);
        return clearRemoteNotificationsIntent;
    }

    /**
     * IntentService needs a name for its worker thread.
     */
    public UtilityService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread, so the blocking connects and Glide get calls below
     * do not hold the main thread. A null intent leaves action null, which matches no branch. Each
     * branch catches only NullPointerException; other exceptions are not caught here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        //Add geofences
        if (ACTION_ADD_GEOFENCES.equals(action)) {
            try {
                addGeofencesFromDbInternal(intent);
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            //Add geofences from app
        } else if (ACTION_ADD_GEOFENCES_LIST.equals(action)) {
            try {
                addGeofencesFromListInternal(intent);
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            //Remove geofences from app
        } else if (ACTION_REMOVE_GEOFENCES_LIST.equals(action)) {
            try {
                removeGeofencesFromListInternal(intent);
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            //Geofence triggered
        } else if (TRIGGER_ACTION.equals(action)) {
            try {
                geofenceTriggered(intent);
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }
            //Request location updates
        } else if (ACTION_REQUEST_LOCATION.equals(action)) {

            try {
                requestLocationInternal();
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            //Request user action updates
        } else if (ACTION_REQUEST_ACTIVITY.equals(action)) {

            try {
                requestUserActionInternal();
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            //Location update received
        } else if (ACTION_LOCATION_UPDATED.equals(action)) {

            try {
                locationUpdated(intent);
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            //User action update received
        } else if (ACTION_ACTIVITY_UPDATED.equals(action)) {

            try {
                userActivityUpdated(intent);
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            //Clear notification
        } else if (ACTION_CLEAR_NOTIFICATION.equals(action)) {

            try {
                clearNotificationInternal();
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }

            //Clear remote notification
        } else if (ACTION_CLEAR_REMOTE_NOTIFICATIONS.equals(action)) {
            try {
                clearRemoteNotifications();
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }
        }



    }

    /**
     * Checks permission, queries the favourites, connects a location client with a blocking call,
     * and registers the geofences. An empty or null favourite list skips registration but still
     * disconnects.
     */
    private void addGeofencesFromDbInternal(Intent intent) {

        boolean hasPermission = Utils.checkFineLocationPermission(this);


        if (!hasPermission) {
            Log.v(TAG, "addGeofencesFromDbInternal - Fine location not granted.");
            return;
        }



        String where = Utils.generateInWhere(this, TYPE_KEY);
        Uri favUri = GooglePlacesCP.FAV_URI;
        Cursor cursor = getContentResolver().query(favUri, null, where, null, null);
        // The favourites are converted before the cursor is closed, because a closed cursor can no
        // longer be read.
        List<Favourite> favouriteList = Favourite.favouritesFromCursor(cursor);

        if (cursor != null) {
            cursor.close();
        }

        GoogleApiClient googleApiClient = KenyaAttractions.locationGoogleApiClient(this);
        // Waits up to Constants.GOOGLE_API_CLIENT_TIMEOUT_S seconds. On failure the method logs
        // the error code and returns before any geofencing call.
        ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess() || !googleApiClient.isConnected()) {

            Log.e(TAG, String.format("Failed to connect to GoogleApiClient (error code = %d)", connectionResult.getErrorCode()));
            return;
        }

        // The cached broadcast PendingIntent, so every registration targets the same receiver
        // intent.
        PendingIntent pendingIntent = getGeofencePendingIntent();

        intent.getExtras();

        if (favouriteList != null && favouriteList.size() > 0) {

            List<Geofence> geofenceList = createPoiGeofenceList(favouriteList);
            GeofencingRequest request = createGeofenceRequest(geofenceList);

            //noinspection MissingPermission
            LocationServices.GeofencingApi.addGeofences(googleApiClient, request, pendingIntent);
        }

        googleApiClient.disconnect();


    }

    /**
     * Removes geofences by request id. If the intent has no extras, bundle is null and the
     * resulting NullPointerException is caught and logged in onHandleIntent.
     */
    private void removeGeofencesFromListInternal(Intent intent) {

        boolean hasPermission = Utils.checkFineLocationPermission(this);
        if (!hasPermission) {
            Log.v(TAG, "removeGeofencesFromListInternal - Fine location not granted.");
            return;
        }

        GoogleApiClient googleApiClient = KenyaAttractions.locationGoogleApiClient(this);
        ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess() || !googleApiClient.isConnected()) {
            Log.e(TAG, String.format("Failed to connect to GoogleApiClient (error code = %d)", connectionResult.getErrorCode()));
            return;
        }

        Bundle bundle = intent.getExtras();
        List<String> geofenceList = bundle.getStringArrayList(GEOFENCE_ID);

        // An empty or missing id list sends no remove request, and the client is still
        // disconnected.
        if (geofenceList != null && geofenceList.size() >= 1) {

            LocationServices.GeofencingApi.removeGeofences(googleApiClient, geofenceList);
        }
        googleApiClient.disconnect();


    }

    /**
     * Same flow as addGeofencesFromDbInternal, except the favourites come from the intent extra
     * instead of the content provider.
     */
    private void addGeofencesFromListInternal(Intent intent) {

        boolean hasPermission = Utils.checkFineLocationPermission(this);
        if (!hasPermission) {
            Log.v(TAG, "removeGeofencesFromListInternal - Fine location not granted.");
            return;
        }
        GoogleApiClient googleApiClient = KenyaAttractions.locationGoogleApiClient(this);
        ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess() || !googleApiClient.isConnected()) {
            Log.e(TAG, String.format("Failed to connect to GoogleApiClient (error code = %d)", connectionResult.getErrorCode()));
            return;
        }

        PendingIntent pendingIntent = getGeofencePendingIntent();
        Bundle bundle = intent.getExtras();
        List<Favourite> geofenceList = bundle.getParcelableArrayList(GEOFENCE_ID);

        if (geofenceList != null && geofenceList.size() >= 1) {

            List<Geofence> geofences = createPoiGeofenceList(geofenceList);
            GeofencingRequest request = createGeofenceRequest(geofences);
            //noinspection MissingPermission
            LocationServices.GeofencingApi.addGeofences(googleApiClient, request, pendingIntent);
        }
        googleApiClient.disconnect();
    }

    /**
     * Once cached, the stored PendingIntent is returned and the intent argument of later calls is
     * ignored. FLAG_UPDATE_CURRENT makes the first call replace the extras of any matching
     * PendingIntent already held by the system.
     */
    private PendingIntent getActivityRecognitionPendingIntent(Intent intent) {
        // Reuse the PendingIntent if we already have it.
        if (mActivityRecognitionIntent != null) {
            return mActivityRecognitionIntent;
        }

        mActivityRecognitionIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mActivityRecognitionIntent;
    }

    /**
     * A broadcast to UtilityReceiver with request code 0 and no flags. Geofence events reach the
     * receiver first instead of this service.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Reuse the PendingIntent if we already have it.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(this, UtilityReceiver.class);


        mGeofencePendingIntent = PendingIntent.getBroadcast(this,  0, intent, 0);
        return mGeofencePendingIntent;
    }

    /**
     * With INITIAL_TRIGGER_DWELL, a device already inside a new fence gets a dwell event after the
     * loitering delay instead of an enter event. geofenceTriggered ignores dwell, so no
     * notification is shown in that case.
     */
    private GeofencingRequest createGeofenceRequest(List<Geofence> geofenceList) {

        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofences(geofenceList);

        return builder.build();
    }

    /**
     * Acts only when the user's geofence toggle is on and the event has at least one triggering
     * fence. On entry only the first fence's id is notified; on exit both local and wearable
     * notifications are cleared. The receiver completion call below runs in every case, including
     * when the toggle is off.
     */
    private void geofenceTriggered(Intent intent) {

        boolean shouldMonitorGeofenceTriggers = Utils.ismToggleGeofence(this);

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

        if (shouldMonitorGeofenceTriggers && triggeringGeofences != null && triggeringGeofences.size() > 0) {

            if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {

                Geofence geofence = triggeringGeofences.get(0);
                String id = geofence.getRequestId();

                showNotification(id, true);

            } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {

                clearNotificationInternal();
                clearRemoteNotifications();
            } else {
                event.getGeofenceTransition();
            }
        }

        //Release wake lock
        UtilityReceiver.completeWakefulIntent(intent);
    }

    /**
     * Registers activity recognition updates that are delivered back to this service as
     * ACTION_ACTIVITY_UPDATED intents.
     */
    private void requestUserActionInternal() {

        if (!Utils.checkFineLocationPermission(this)) {
            return;
        }
        GoogleApiClient googleApiClient = KenyaAttractions.activityRecognitionGoogleApiClient(this);
        ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess() || !googleApiClient.isConnected()) {
            // Unlike the other connect failures, this one is logged at info level.
            Log.i(TAG, String.format("Failed to connect to GoogleApiClient (error code = %d)", connectionResult.getErrorCode()));
            return;
        }

        Intent intent = new Intent(this, UtilityService.class);
        intent.setAction(ACTION_ACTIVITY_UPDATED);
        // Because the PendingIntent is cached statically, only the first intent built here is ever
        // registered.
        PendingIntent pendingIntent = getActivityRecognitionPendingIntent(intent);

        //noinspection MissingPermission
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(googleApiClient, 3000, pendingIntent);
        // Also starts the service directly with the same action. userActivityUpdated re-broadcasts
        // only intents that carry a recognition result.
        startService(intent);
        googleApiClient.disconnect();
    }

    /**
     * Sends the last known location at once, if there is one, then registers continuous fused
     * location updates aimed back at this service.
     */
    private void requestLocationInternal() {

        if (!Utils.checkFineLocationPermission(this)) {
            return;
        }

        GoogleApiClient googleApiClient = KenyaAttractions.locationGoogleApiClient(this);

        ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);
        if (!connectionResult.isSuccess() || !googleApiClient.isConnected()) {
            Log.e(TAG, String.format("Failed to connect to GoogleApiClient (error code = %d)", connectionResult.getErrorCode()));
            return;
        }

        Intent intent = new Intent(this, UtilityService.class);
        intent.setAction(ACTION_LOCATION_UPDATED);
        //noinspection MissingPermission
        Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        // getLastLocation can return null, for example when no fix is available yet; then only the
        // ongoing request below is made.
        if (lastLocation != null) {
            Intent locationReceivedIntent = new Intent(intent);
            locationReceivedIntent.putExtra("com.google.android.location.LOCATION", lastLocation);
            startService(locationReceivedIntent);
        }

        LocationRequest request = KenyaAttractions.createLocationRequest(this);
        //noinspection MissingPermission
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, PendingIntent.getService(this, 0, intent, 0));
        googleApiClient.disconnect();

    }

    /**
     * Intents without an ActivityRecognitionResult are dropped, which filters out the direct start
     * made in requestUserActionInternal.
     */
    private void userActivityUpdated(Intent intent) {

        if (ActivityRecognitionResult.hasResult(intent)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Only intents holding a LocationResult are handled. The newest location in the result is
     * stored as a LatLng plus altitude, and then the original intent is re-broadcast so listeners
     * can extract the full result themselves.
     */
    private void locationUpdated(Intent intent) {

        if (LocationResult.hasResult(intent)) {

            LocationResult result = LocationResult.extractResult(intent);
            Location location = result.getLastLocation();

            Utils.storeLocation(this, new LatLng(location.getLatitude(), location.getLongitude()));
            Utils.storeLocationHeight(this, location.getAltitude());
            //Pass immediately
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Cancels only the notification posted under NOTIFICATION_ID on this device.
     */
    private void clearNotificationInternal() {
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }

    /**
     * Sends the clear message to each node returned by Utils.getNodes. If the connection fails,
     * nothing is sent and the client is not disconnected.
     */
    private void clearRemoteNotifications() {

        final GoogleApiClient googleApiClient = KenyaAttractions.wearGoogleApiClient(this);
        ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);
        if (connectionResult.isSuccess() && googleApiClient.isConnected()) {

            for (String node : Utils.getNodes(googleApiClient)) {

                Wearable.MessageApi.sendMessage(googleApiClient, node, WEARABLE_MESSAGE_CLEAR, null);
            }
            googleApiClient.disconnect();
        }
    }

    /**
     * Posts the notification for attraction id. It returns early if id is null or no stored user
     * location exists, and also when the attraction is not in the local provider; in that last
     * case it first asks PlacesService to load that place.
     */
    private void showNotification(String id, boolean toPhone) { //TODO Refactor to much going on in here

        if (id == null) {
            return;
        }

        LatLng location = Utils.loadLocation(this);
        if (location == null) {
            return; //not much we can do, return
        }

        Attraction attraction = null;
        String where = "id = '" + id + "'";
        Cursor cursor = getContentResolver().query(GooglePlacesCP.PLACES_ID_URI, null, where, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                // Only the first matching row is turned into an Attraction.
                attraction = Attraction.fromMatrixCursor(cursor, 0);
            }
            cursor.close();
        }

        if (attraction == null) {
            //Try to load it from the places service
            PlacesService.loadSpecificPlace(this, id);
            return;
        }

        if (toPhone) {
            // When toPhone is true, the attraction is also pushed to the wearable as a data item,
            // and setLocalOnly(true) below keeps this notification from being bridged to the
            // wearable.
            sendDataToWearable(attraction);
        }

        // Each image is fetched synchronously at 400 by 400 pixels. The first failure stops the
        // loop, keeping whatever loaded before it.
        int size = attraction.getImages().size();
        HashMap<String, Bitmap> stringBitmapHashMap = new HashMap<>();
        for (int i = 0; i < size; i++) {

            try {

                ImageHolder imageHolder = attraction.getImages().get(i);
                Bitmap bitmap = Glide.with(this).load(imageHolder.getImageUri()).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(400, 400).get();
                // Every bitmap is stored under the attraction name, so the map holds one entry:
                // the last image that loaded. If none loaded, the big picture below is null.
                stringBitmapHashMap.put(attraction.getName(), bitmap);

            } catch (InterruptedException | ExecutionException e) {
                Log.e(TAG, "Error fetching image: " + e);
                e.printStackTrace();
                break;
            }
        }

        // FLAG_UPDATE_CURRENT with request code 0 makes the detail intent for the latest
        // attraction replace the extras of an earlier one.
        PendingIntent launchIntent = PendingIntent.getActivity(this, 0, DetailActivity.getLaunchIntent(this, attraction), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deleteIntent = PendingIntent.getService(this, 0, getClearRemoteNotificationsIntent(this), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(stringBitmapHashMap.get(attraction.getName()))
                        .setBigContentTitle(attraction.getName())
                        .setSummaryText(getString(R.string.nearby_attraction)))
                .setLocalOnly(toPhone)
                .setContentTitle(attraction.getName())
                .setContentText(getString(R.string.nearby_attraction))
                .setSmallIcon(R.drawable.ic_stat_maps_pin_drop)
                .setContentIntent(launchIntent)
                .setDeleteIntent(deleteIntent)
                .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setAutoCancel(true);
        // Only when the notification may be bridged (toPhone false) does it get an extra wearable
        // page showing the distance from the stored location.
        if (!toPhone) {

            List<Notification> wearablePages = new ArrayList<>();

            String distance = Utils.formatDistanceBetween(Utils.loadLocation(this), attraction.getLocation());
            Notification wearablePage = new NotificationCompat.Builder(this)
                    .setContentTitle(attraction.getName())
                    .setContentText(distance)
                    .setSmallIcon(R.drawable.ic_stat_maps_pin_drop)
                    .extend(new NotificationCompat.WearableExtender().setBackground(stringBitmapHashMap.get(attraction.getName())))
                    .build();

            wearablePages.add(wearablePage);

            builder.extend(new NotificationCompat.WearableExtender().addPages(wearablePages));

        }

        // Retrieve desired settings
        boolean isBeep = Utils.ismBeep(this);
        boolean isRing = Utils.ismRing(this);
        boolean isSilent = Utils.ismSilent(this);
        Ringtone ringtone = Utils.getmRingtone(this);

        // Play the selected alert.

        if (isRing && !isSilent && ringtone != null) {
            ringtone.play();
        }
        if (isBeep) {
            vibrate();
        }

        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Builds a one-entry list of DataMaps for the attraction and publishes it under "/attraction"
     * on the wearable data layer. The connect result is taken first but checked only at send time,
     * so image loading runs even when the connection failed.
     */
    private void sendDataToWearable(Attraction attraction) {


        if (attraction == null) {
            return;
        }
        GoogleApiClient googleApiClient = KenyaAttractions.wearGoogleApiClient(this);
        ConnectionResult connectionResult = googleApiClient.blockingConnect(Constants.GOOGLE_API_CLIENT_TIMEOUT_S, TimeUnit.SECONDS);

        ArrayList<DataMap> listDataMap = new ArrayList<>(1);

        Bitmap imageBitmap = null;
        Bitmap placeholderBitmap = null;
        try {

            int size = attraction.getImages().size();
            // nextInt(size) gives an index from 0 to size minus 1. With three images, each draw
            // picks one of indices 0 to 2, and the two draws may pick the same image.
            Random random = new Random();
            if (size > 0) {

                ImageHolder imageHolder = null;
                if (size > 0) {
                    imageHolder = attraction.getImages().get(random.nextInt(size));
                }

                imageBitmap = Glide.with(this).load(imageHolder.getImageUri()).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(WEAR_ICON_WIDTH, WEAR_ICON_HEIGHT).get();
                imageHolder = null;
                if (size > 0) {
                    imageHolder = attraction.getImages().get(random.nextInt(size));
                }
                placeholderBitmap = Glide.with(this).load(imageHolder.getImageUri()).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(WEAR_ICON_WIDTH, WEAR_ICON_HEIGHT).get();
            }


        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "Exception loading xx bitmap from network");
            e.printStackTrace();
        }
        // An entry is added only when both bitmaps loaded. With no images, or any load failure,
        // the list stays empty and the else branch below logs instead of sending.
        if (imageBitmap != null && placeholderBitmap != null) {

            DataMap dataMap = new DataMap();

            // The distance string comes from the attraction's own stored distance, not from the
            // stored user location.
            String distance = Utils.formatDistance(attraction.getDistance());

            dataMap.putString(EXTRA_ID, attraction.getId());
            dataMap.putLong(EXTRA_LONG_ID, attraction.getLongId());
            dataMap.putString(EXTRA_NAME, attraction.getName());
            dataMap.putString(EXTRA_DESCRIPTION, attraction.getDescription());
            dataMap.putDouble(EXTRA_LOCATION_LAT, attraction.getLocation().latitude);
            dataMap.putDouble(EXTRA_LOCATION_LNG, attraction.getLocation().longitude);
            dataMap.putString(EXTRA_USER_DISTANCE, distance);
            dataMap.putString(EXTRA_CITY, attraction.getCity());
            dataMap.putAsset(EXTRA_IMAGE, Utils.createAssetFromBitmap(imageBitmap));
            dataMap.putAsset(EXTRA_IMAGE_SECONDARY, Utils.createAssetFromBitmap(placeholderBitmap));
            listDataMap.add(dataMap);
        }


        //If we have at lease one item
        if (connectionResult.isSuccess() && googleApiClient.isConnected() && listDataMap.size() > 0) {

            final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/attraction");
            putDataMapRequest.getDataMap().putDataMapArrayList(EXTRA_ATTRACTIONS, listDataMap);
            // The current time is added so each put differs from the previous data item; the Data
            // API notifies listeners only when an item's content changes.
            putDataMapRequest.getDataMap().putLong(EXTRA_TIMESTAMP, new Date().getTime());
            PutDataRequest request = putDataMapRequest.asPutDataRequest();
            // setUrgent asks for immediate delivery instead of a batched sync. await then blocks
            // the worker thread until the put completes.
            request.setUrgent();

            PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, request);
            DataApi.DataItemResult result = pendingResult.await();
            if (!result.getStatus().isSuccess()) {
                Log.e(TAG, String.format("Error sending data using DataApi (error code = %d)", result.getStatus().getStatusCode()));
            }

        } else {
            Log.e(TAG, String.format("Failed to connect to GoogleApiClient (error code = %d)", connectionResult.getErrorCode()));
        }

        googleApiClient.disconnect();
    }


    /**
     * Vibrates once for VIBRATION_DURATION milliseconds.
     */
    private void vibrate() {

        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATION_DURATION);
    }

    /**
     * Turns each favourite into a circular geofence whose radius in metres comes from the user's
     * setting; for example, a setting of 100 gives a 100 m circle around the favourite's LatLng.
     * The favourite id becomes the request id, which is used later for removal and for the
     * notification lookup.
     */
    private List<Geofence> createPoiGeofenceList(List<Favourite> geofenceList) {

        List<Geofence> mGeofenceList = new ArrayList<>();

        int radiusInMetres = Utils.getmGeofenceRadius(this);

        for (Favourite fav : geofenceList) {

            LatLng loc = fav.getLocation();

            String id = fav.getId();

            Geofence geofence = new Geofence.Builder()
                    .setCircularRegion(loc.latitude, loc.longitude, radiusInMetres)
                    .setRequestId(id)
                    .setTransitionTypes(TRIGGER_TRANSITION)
                    .setExpirationDuration(EXPIRATION_DURATION)
                    .setLoiteringDelay(1 * 60 * 1000) //one minute
                    .build();

            mGeofenceList.add(geofence);
        }
        return mGeofenceList;
    }
}
