// Stand-in for the Google Play services location library (play-services-location): the entry
// point of the fused location provider and geofencing.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = LocationStandIn.FUSED;

    public static final GeofencingApi GeofencingApi = LocationStandIn.GEOFENCING;

    private LocationServices() {
    }
}
