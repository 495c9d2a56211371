// Stand-in for the Google Play services Places client (play-services-places): the places around
// the device, from a nearby search of the Places stand-in server around the last known location
// (see PlacesStandIn).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface PlaceDetectionApi {

    PendingResult<PlaceLikelihoodBuffer> getCurrentPlace(GoogleApiClient client, PlaceFilter filter);
}
