// Stand-in for the Google Play services location library (play-services-location): the batch
// of locations an update intent carries, newest last.
//
// hasResult/extractResult read any of these intent extras (first found wins):
//   - LocationResult.EXTRA_LOCATION_RESULT: a LocationResult (what create(...) gives; a host or
//     test may put one in an intent itself);
//   - "locations" (Parcelable[] of Location) and "location" (LocationManager.KEY_LOCATION_CHANGED,
//     a Location): what Android's LocationManager sends to a PendingIntent, which is where
//     FusedLocationApi.requestLocationUpdates hands its PendingIntent;
//   - "com.google.android.location.LOCATION" (a Location): what UtilityService puts on the
//     intent itself when it passes on the last known location.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult implements Parcelable {

    /** Stand-in only: the extra under which a LocationResult itself is carried. */
    public static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";
    /** Stand-in only: the single-location extra the app itself writes (UtilityService). */
    public static final String EXTRA_FUSED_LOCATION = "com.google.android.location.LOCATION";
    /** Stand-in only: the batch extra Android's LocationManager writes beside KEY_LOCATION_CHANGED. */
    public static final String EXTRA_LOCATIONS = "locations";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = Collections.unmodifiableList(new ArrayList<>(locations));
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations == null ? Collections.<Location>emptyList() : locations);
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    public static LocationResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        Object value = get(extras, EXTRA_LOCATION_RESULT);
        if (value instanceof LocationResult && !((LocationResult) value).locations.isEmpty()) {
            return (LocationResult) value;
        }
        value = get(extras, EXTRA_LOCATIONS);
        if (value instanceof Parcelable[]) {
            List<Location> list = new ArrayList<>();
            for (Parcelable p : (Parcelable[]) value) {
                if (p instanceof Location) {
                    list.add((Location) p);
                }
            }
            if (!list.isEmpty()) {
                return new LocationResult(list);
            }
        }
        value = get(extras, LocationManager.KEY_LOCATION_CHANGED);
        if (value instanceof Location) {
            return new LocationResult(Collections.singletonList((Location) value));
        }
        value = get(extras, EXTRA_FUSED_LOCATION);
        if (value instanceof Location) {
            return new LocationResult(Collections.singletonList((Location) value));
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static Object get(Bundle extras, String key) {
        try {
            return extras.get(key);
        } catch (RuntimeException e) {
            // A value that cannot be unparcelled here counts as absent.
            return null;
        }
    }

    /** The newest location of the batch, or null for an empty one. */
    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(locations);
    }

    public static final Parcelable.Creator<LocationResult> CREATOR = new Parcelable.Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel in) {
            List<Location> list = new ArrayList<>();
            in.readTypedList(list, Location.CREATOR);
            return new LocationResult(list);
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };
}
