// Stand-in for the Google Play services Places client (play-services-places): one photo of a
// place (the server's photo_reference, size and html_attributions), and the requests that fetch
// its image from the server's photo endpoint.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface PlacePhotoMetadata {

    /** The photo's html_attributions joined with ", " (HTML), or null when there are none. */
    CharSequence getAttributions();

    int getMaxWidth();

    int getMaxHeight();

    PendingResult<PlacePhotoResult> getPhoto(GoogleApiClient client);

    /** The image scaled down (aspect kept) to fit maxWidth x maxHeight. */
    PendingResult<PlacePhotoResult> getScaledPhoto(GoogleApiClient client, int maxWidth, int maxHeight);
}
