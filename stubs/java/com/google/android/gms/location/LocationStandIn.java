// Part of the Google Play services client stand-in (no counterpart in the real library): the
// implementations behind LocationServices.FusedLocationApi, LocationServices.GeofencingApi and
// ActivityRecognition.ActivityRecognitionApi, plus the few hooks a host (a test) needs.
//
// Fused location: handed on to Android's LocationManager.
//   - getLastLocation: LocationManager.getLastKnownLocation of the GPS provider, or a newer fix of
//     any other provider (Robolectric: shadowOf(locationManager).setLastKnownLocation(...) or an
//     earlier simulateLocation(...)).
//   - requestLocationUpdates(client, request, pendingIntent): the PendingIntent itself is
//     registered with LocationManager.requestLocationUpdates(GPS_PROVIDER, 0 ms, smallest
//     displacement, pendingIntent) (PASSIVE_PROVIDER for PRIORITY_NO_POWER). Android then sends it
//     each fix with the Location under LocationManager.KEY_LOCATION_CHANGED ("location"), which
//     LocationResult.hasResult/extractResult read. Under Robolectric:
//     shadowOf(locationManager).simulateLocation(location with provider "gps") sends it at once.
//
// Geofencing: the stand-in watches the fences itself. While any fence is registered it listens to
// LocationManager (GPS provider, every fix, callbacks on the main looper). On adding, the last
// known location decides the initial state: inside with INITIAL_TRIGGER_ENTER sends ENTER at
// once, inside with INITIAL_TRIGGER_DWELL sends DWELL after the loitering delay, outside with
// INITIAL_TRIGGER_EXIT sends EXIT at once; no known location leaves the state unknown, and the
// first fix inside then counts as an ENTER. Afterwards a fix that crosses the circle sends ENTER
// or EXIT, and staying inside for the loitering delay sends DWELL (posted on the main looper),
// each only when the fence's transition types include it. Fences that share a PendingIntent and a
// transition at one fix go out in one intent. The PendingIntent is sent with these extras (read by
// GeofencingEvent.fromIntent): EXTRA_GEOFENCE_TRANSITION, EXTRA_GEOFENCE_LIST, EXTRA_GEOFENCE_LOCATION.
// Under Robolectric: simulateLocation(...), then idle the main looper (the listener runs there, and
// the broadcast it sends is delivered there too); for DWELL, advance the main looper's clock.
//
// Activity recognition: Android has none; the registration is kept and
// sendActivityRecognitionResult(context, result) sends the result to every registered
// PendingIntent under ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT.
//
// State is kept per application: an API call from another Application object (a new Robolectric
// test) drops the state of the previous one.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.StandInPendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationStandIn {

    private static final String TAG = "GmsLocationStandIn";

    /** int: the Geofence.GEOFENCE_TRANSITION_* that happened. */
    public static final String EXTRA_GEOFENCE_TRANSITION = "com.google.android.location.intent.extra.transition";
    /** ArrayList of StandInGeofence: the fences that triggered. */
    public static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";
    /** Location: the fix that triggered them. */
    public static final String EXTRA_GEOFENCE_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    /** int: an error code; the stand-in never sends errors, but GeofencingEvent reads it. */
    public static final String EXTRA_GEOFENCE_ERROR = "gms_error_code";

    static final FusedLocationProviderApi FUSED = new Fused();
    static final GeofencingApi GEOFENCING = new Geofencing();
    static final ActivityRecognitionApi ACTIVITY_RECOGNITION = new ActivityRecognizer();

    private static final int UNKNOWN = 0;
    private static final int INSIDE = 1;
    private static final int OUTSIDE = 2;

    private static final Object LOCK = new Object();
    private static Context sApp;
    private static final Map<String, Fence> sFences = new LinkedHashMap<>();
    private static final Map<PendingIntent, Long> sActivityIntents = new LinkedHashMap<>();
    private static LocationManager sWatchedManager;
    private static LocationListener sFenceListener;

    private LocationStandIn() {
    }

    // ---------------------------------------------------------------- host hooks

    /**
     * Sends result to every PendingIntent registered with requestActivityUpdates (under
     * ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT) and returns how many were sent. A service
     * PendingIntent ends up as a started service, which the host then runs.
     */
    public static int sendActivityRecognitionResult(Context context, ActivityRecognitionResult result) {
        Context app = attach(context);
        List<PendingIntent> targets;
        synchronized (LOCK) {
            targets = new ArrayList<>(sActivityIntents.keySet());
        }
        int sent = 0;
        for (PendingIntent target : targets) {
            Intent fillIn = new Intent();
            fillIn.putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result);
            try {
                target.send(app, 0, fillIn);
                sent++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (LOCK) {
                    sActivityIntents.remove(target);
                }
            }
        }
        return sent;
    }

    /** The PendingIntents registered for activity recognition updates. */
    public static List<PendingIntent> getActivityRecognitionPendingIntents() {
        synchronized (LOCK) {
            return new ArrayList<>(sActivityIntents.keySet());
        }
    }

    /** The fences registered now, in the order they were added. */
    public static List<Geofence> getRegisteredGeofences() {
        synchronized (LOCK) {
            List<Geofence> out = new ArrayList<>();
            for (Fence fence : sFences.values()) {
                out.add(fence.geofence);
            }
            return out;
        }
    }

    /** Drops every fence and activity registration and stops listening to LocationManager. */
    public static void reset() {
        synchronized (LOCK) {
            clearLocked();
            sApp = null;
        }
    }

    // ---------------------------------------------------------------- shared state

    private static Context appOf(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static Context attach(Context context) {
        Context app = appOf(context);
        synchronized (LOCK) {
            if (sApp != app) {
                clearLocked();
                sApp = app;
            }
        }
        return app;
    }

    private static Context attach(GoogleApiClient client) {
        if (client == null) {
            throw new NullPointerException("GoogleApiClient must not be null");
        }
        return attach(client.getContext());
    }

    private static void clearLocked() {
        for (Fence fence : sFences.values()) {
            fence.cancelDwell();
        }
        sFences.clear();
        sActivityIntents.clear();
        if (sFenceListener != null) {
            try {
                sWatchedManager.removeUpdates(sFenceListener);
            } catch (RuntimeException e) {
                // The manager belonged to an application that is gone.
            }
        }
        sFenceListener = null;
        sWatchedManager = null;
    }

    private static LocationManager locationManager(Context app) {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The GPS provider's last known location, or a newer one of any other provider. */
    static Location lastKnownLocation(Context app) {
        LocationManager manager = locationManager(app);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            best = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (RuntimeException e) {
            // no GPS provider, or not allowed
        }
        List<String> providers;
        try {
            providers = manager.getAllProviders();
        } catch (RuntimeException e) {
            providers = Collections.emptyList();
        }
        for (String provider : providers) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                continue;
            }
            try {
                Location candidate = manager.getLastKnownLocation(provider);
                if (candidate != null && (best == null || isNewer(candidate, best))) {
                    best = candidate;
                }
            } catch (RuntimeException e) {
                // skip this provider
            }
        }
        return best == null ? null : new Location(best);
    }

    private static boolean isNewer(Location a, Location b) {
        if (a.getElapsedRealtimeNanos() != b.getElapsedRealtimeNanos()) {
            return a.getElapsedRealtimeNanos() > b.getElapsedRealtimeNanos();
        }
        return a.getTime() > b.getTime();
    }

    private static PendingResult<Status> success() {
        return StandInPendingResult.done(Status.RESULT_SUCCESS);
    }

    private static PendingResult<Status> failure(int code, String message) {
        return StandInPendingResult.done(new Status(code, message));
    }

    // ---------------------------------------------------------------- fused location

    private static final class Fused implements FusedLocationProviderApi {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return lastKnownLocation(attach(client));
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            Context app = attach(client);
            if (callbackIntent == null) {
                throw new NullPointerException("PendingIntent must not be null");
            }
            String provider = request != null && request.getPriority() == LocationRequest.PRIORITY_NO_POWER
                    ? LocationManager.PASSIVE_PROVIDER : LocationManager.GPS_PROVIDER;
            float displacement = request == null ? 0f : request.getSmallestDisplacement();
            try {
                locationManager(app).requestLocationUpdates(provider, 0L, displacement, callbackIntent);
            } catch (SecurityException e) {
                throw e;
            } catch (RuntimeException e) {
                Log.w(TAG, "requestLocationUpdates failed: " + e);
                return failure(CommonStatusCodes.ERROR, String.valueOf(e));
            }
            return success();
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            Context app = attach(client);
            try {
                locationManager(app).removeUpdates(callbackIntent);
            } catch (RuntimeException e) {
                return failure(CommonStatusCodes.ERROR, String.valueOf(e));
            }
            return success();
        }
    }

    // ---------------------------------------------------------------- activity recognition

    private static final class ActivityRecognizer implements ActivityRecognitionApi {
        @Override
        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            attach(client);
            if (callbackIntent == null) {
                throw new NullPointerException("PendingIntent must not be null");
            }
            synchronized (LOCK) {
                sActivityIntents.put(callbackIntent, detectionIntervalMillis);
            }
            return success();
        }

        @Override
        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            attach(client);
            synchronized (LOCK) {
                sActivityIntents.remove(callbackIntent);
            }
            return success();
        }
    }

    // ---------------------------------------------------------------- geofencing

    private static final class Fence {
        final StandInGeofence geofence;
        final PendingIntent pendingIntent;
        final long expiresAtElapsed;
        int state = UNKNOWN;
        Location lastFix;
        Handler dwellHandler;
        Runnable dwellTask;

        Fence(StandInGeofence geofence, PendingIntent pendingIntent, long now) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            long duration = geofence.getExpirationDuration();
            this.expiresAtElapsed = duration < 0 ? Long.MAX_VALUE : now + duration;
        }

        boolean wants(int transition) {
            return (geofence.getTransitionTypes() & transition) != 0;
        }

        boolean contains(Location location) {
            float[] results = new float[1];
            Location.distanceBetween(geofence.getLatitude(), geofence.getLongitude(),
                    location.getLatitude(), location.getLongitude(), results);
            return results[0] <= geofence.getRadius();
        }

        void cancelDwell() {
            if (dwellHandler != null && dwellTask != null) {
                dwellHandler.removeCallbacks(dwellTask);
            }
            dwellHandler = null;
            dwellTask = null;
        }
    }

    /** One intent to send: fences sharing a PendingIntent and a transition. */
    private static final class Delivery {
        final PendingIntent pendingIntent;
        final int transition;
        final Location location;
        final ArrayList<StandInGeofence> fences = new ArrayList<>();

        Delivery(PendingIntent pendingIntent, int transition, Location location) {
            this.pendingIntent = pendingIntent;
            this.transition = transition;
            this.location = location;
        }
    }

    private static void addDelivery(List<Delivery> out, Fence fence, int transition, Location location) {
        for (Delivery d : out) {
            if (d.transition == transition && d.pendingIntent.equals(fence.pendingIntent)) {
                d.fences.add(fence.geofence);
                return;
            }
        }
        Delivery d = new Delivery(fence.pendingIntent, transition, location);
        d.fences.add(fence.geofence);
        out.add(d);
    }

    private static void scheduleDwellLocked(final Fence fence) {
        fence.cancelDwell();
        if (!fence.wants(Geofence.GEOFENCE_TRANSITION_DWELL)) {
            return;
        }
        fence.dwellHandler = new Handler(Looper.getMainLooper());
        fence.dwellTask = new Runnable() {
            @Override
            public void run() {
                onDwell(fence);
            }
        };
        fence.dwellHandler.postDelayed(fence.dwellTask, fence.geofence.getLoiteringDelay());
    }

    private static void onDwell(Fence fence) {
        List<Delivery> out = new ArrayList<>();
        Context app;
        synchronized (LOCK) {
            app = sApp;
            fence.dwellTask = null;
            fence.dwellHandler = null;
            if (sFences.get(fence.geofence.getRequestId()) != fence || fence.state != INSIDE) {
                return;
            }
            if (SystemClock.elapsedRealtime() >= fence.expiresAtElapsed) {
                sFences.remove(fence.geofence.getRequestId());
                stopListeningIfIdleLocked();
                return;
            }
            addDelivery(out, fence, Geofence.GEOFENCE_TRANSITION_DWELL, fence.lastFix);
        }
        deliver(app, out);
    }

    private static void onFix(Location location) {
        if (location == null) {
            return;
        }
        List<Delivery> out = new ArrayList<>();
        Context app;
        synchronized (LOCK) {
            app = sApp;
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Fence> it = sFences.values().iterator(); it.hasNext(); ) {
                Fence fence = it.next();
                if (now >= fence.expiresAtElapsed) {
                    fence.cancelDwell();
                    it.remove();
                    continue;
                }
                fence.lastFix = new Location(location);
                boolean inside = fence.contains(location);
                if (inside && fence.state != INSIDE) {
                    fence.state = INSIDE;
                    if (fence.wants(Geofence.GEOFENCE_TRANSITION_ENTER)) {
                        addDelivery(out, fence, Geofence.GEOFENCE_TRANSITION_ENTER, location);
                    }
                    scheduleDwellLocked(fence);
                } else if (!inside && fence.state != OUTSIDE) {
                    boolean wasInside = fence.state == INSIDE;
                    fence.state = OUTSIDE;
                    fence.cancelDwell();
                    if (wasInside && fence.wants(Geofence.GEOFENCE_TRANSITION_EXIT)) {
                        addDelivery(out, fence, Geofence.GEOFENCE_TRANSITION_EXIT, location);
                    }
                }
            }
            stopListeningIfIdleLocked();
        }
        deliver(app, out);
    }

    private static void deliver(Context app, List<Delivery> deliveries) {
        if (app == null) {
            return;
        }
        for (Delivery d : deliveries) {
            Intent fillIn = new Intent();
            fillIn.putExtra(EXTRA_GEOFENCE_TRANSITION, d.transition);
            fillIn.putParcelableArrayListExtra(EXTRA_GEOFENCE_LIST, new ArrayList<>(d.fences));
            if (d.location != null) {
                fillIn.putExtra(EXTRA_GEOFENCE_LOCATION, d.location);
            }
            try {
                d.pendingIntent.send(app, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "geofence PendingIntent cancelled; removing its fences");
                removeByPendingIntent(d.pendingIntent);
            }
        }
    }

    private static void removeByPendingIntent(PendingIntent pendingIntent) {
        synchronized (LOCK) {
            for (Iterator<Fence> it = sFences.values().iterator(); it.hasNext(); ) {
                Fence fence = it.next();
                if (fence.pendingIntent.equals(pendingIntent)) {
                    fence.cancelDwell();
                    it.remove();
                }
            }
            stopListeningIfIdleLocked();
        }
    }

    private static void startListeningLocked(Context app) {
        if (sFenceListener != null) {
            return;
        }
        LocationManager manager = locationManager(app);
        if (manager == null) {
            return;
        }
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onFix(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
            sWatchedManager = manager;
            sFenceListener = listener;
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot watch geofences: " + e);
        }
    }

    private static void stopListeningIfIdleLocked() {
        if (sFences.isEmpty() && sFenceListener != null) {
            try {
                sWatchedManager.removeUpdates(sFenceListener);
            } catch (RuntimeException e) {
                // ignore
            }
            sFenceListener = null;
            sWatchedManager = null;
        }
    }

    private static final class Geofencing implements GeofencingApi {
        @Override
        public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
            Context app = attach(client);
            if (request == null || pendingIntent == null) {
                throw new NullPointerException("GeofencingRequest and PendingIntent must not be null");
            }
            Location last = lastKnownLocation(app);
            int initial = request.getInitialTrigger();
            List<Delivery> out = new ArrayList<>();
            synchronized (LOCK) {
                long now = SystemClock.elapsedRealtime();
                for (Geofence g : request.getGeofences()) {
                    StandInGeofence geofence = (StandInGeofence) g;
                    Fence old = sFences.remove(geofence.getRequestId());
                    if (old != null) {
                        old.cancelDwell();
                    }
                    Fence fence = new Fence(geofence, pendingIntent, now);
                    sFences.put(geofence.getRequestId(), fence);
                    if (last == null) {
                        continue;
                    }
                    fence.lastFix = last;
                    if (fence.contains(last)) {
                        fence.state = INSIDE;
                        if ((initial & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0
                                && fence.wants(Geofence.GEOFENCE_TRANSITION_ENTER)) {
                            addDelivery(out, fence, Geofence.GEOFENCE_TRANSITION_ENTER, last);
                        }
                        if ((initial & GeofencingRequest.INITIAL_TRIGGER_DWELL) != 0) {
                            scheduleDwellLocked(fence);
                        }
                    } else {
                        fence.state = OUTSIDE;
                        if ((initial & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0
                                && fence.wants(Geofence.GEOFENCE_TRANSITION_EXIT)) {
                            addDelivery(out, fence, Geofence.GEOFENCE_TRANSITION_EXIT, last);
                        }
                    }
                }
                startListeningLocked(app);
            }
            deliver(app, out);
            return success();
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
            attach(client);
            if (geofenceRequestIds == null) {
                throw new NullPointerException("geofence request ids must not be null");
            }
            synchronized (LOCK) {
                for (String id : geofenceRequestIds) {
                    Fence fence = sFences.remove(id);
                    if (fence != null) {
                        fence.cancelDwell();
                    }
                }
                stopListeningIfIdleLocked();
            }
            return success();
        }

        @Override
        public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
            attach(client);
            removeByPendingIntent(pendingIntent);
            return success();
        }
    }
}
