// Stand-in for the Google Play services Places client (play-services-places): the entry point.
// The Places client is not served any more, so every call goes to the Places stand-in server,
// whose base URL is the system property "poi.places.url" (read on each call; default
// https://maps.googleapis.com/maps/api/place/). See PlacesStandIn for the requests.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Api;

public class Places {

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API");

    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = new Api<>("Places.PLACE_DETECTION_API");

    public static final GeoDataApi GeoDataApi = PlacesStandIn.GEO_DATA;

    public static final PlaceDetectionApi PlaceDetectionApi = PlacesStandIn.PLACE_DETECTION;

    private Places() {
    }
}
