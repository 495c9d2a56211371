// Stand-in for the Google Play services location library (play-services-location): reads a
// geofence transition back from the intent the fence's PendingIntent was sent with. The stand-in
// (LocationStandIn) writes these extras:
//   LocationStandIn.EXTRA_GEOFENCE_TRANSITION  int, a Geofence.GEOFENCE_TRANSITION_* value
//   LocationStandIn.EXTRA_GEOFENCE_LIST        ArrayList<StandInGeofence>, the triggering fences
//   LocationStandIn.EXTRA_GEOFENCE_LOCATION    Location, the fix that triggered them
//   LocationStandIn.EXTRA_GEOFENCE_ERROR       int, an error code (only on an error)
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences, Location triggeringLocation) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
        this.triggeringLocation = triggeringLocation;
    }

    /** Returns null for a null intent; an intent without the extras gives an empty event. */
    @SuppressWarnings("deprecation")
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int error = intent.getIntExtra(LocationStandIn.EXTRA_GEOFENCE_ERROR, -1);
        int transition = intent.getIntExtra(LocationStandIn.EXTRA_GEOFENCE_TRANSITION, -1);
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER
                && transition != Geofence.GEOFENCE_TRANSITION_EXIT
                && transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = -1;
        }
        List<Geofence> fences = null;
        Location location = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                extras.setClassLoader(StandInGeofence.class.getClassLoader());
                ArrayList<?> list = (ArrayList<?>) extras.get(LocationStandIn.EXTRA_GEOFENCE_LIST);
                if (list != null) {
                    List<Geofence> out = new ArrayList<>();
                    for (Object o : list) {
                        if (o instanceof Geofence) {
                            out.add((Geofence) o);
                        }
                    }
                    fences = Collections.unmodifiableList(out);
                }
                Object loc = extras.get(LocationStandIn.EXTRA_GEOFENCE_LOCATION);
                if (loc instanceof Location) {
                    location = (Location) loc;
                }
            } catch (RuntimeException e) {
                // Unreadable extras count as absent.
            }
        }
        return new GeofencingEvent(error, transition, fences, location);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** A Geofence.GEOFENCE_TRANSITION_* value, or -1 when the intent carries none. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** The fences that triggered, or null when the intent carries none. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
