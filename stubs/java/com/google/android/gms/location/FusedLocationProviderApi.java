// Stand-in for the Google Play services location library (play-services-location): the fused
// location provider, handed on to Android's LocationManager (see LocationStandIn).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface FusedLocationProviderApi {

    /** The newest last known location of LocationManager's providers (GPS first), or null. */
    Location getLastLocation(GoogleApiClient client);

    /**
     * Registers the PendingIntent with LocationManager for the GPS provider (the passive provider
     * for PRIORITY_NO_POWER), no minimum time, the request's smallest displacement. Android then
     * sends it every fix under LocationManager.KEY_LOCATION_CHANGED; LocationResult reads that.
     */
    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
