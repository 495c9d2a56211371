// Stand-in for the Google Play services Places client (play-services-places): place data by id,
// autocomplete and photos, asked of the Places stand-in server (see PlacesStandIn).
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.maps.model.LatLngBounds;

public interface GeoDataApi {

    /** One details request per id; ids the server does not know are left out. */
    PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds);

    /** bounds (may be null) becomes location = its centre and radius = half its width. */
    PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                           LatLngBounds bounds, AutocompleteFilter filter);

    PendingResult<PlacePhotoMetadataResult> getPlacePhotos(GoogleApiClient client, String placeId);
}
