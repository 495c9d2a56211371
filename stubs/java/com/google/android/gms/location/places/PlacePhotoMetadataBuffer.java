// Stand-in for the Google Play services Places client (play-services-places): the photos of a
// place, in the server's order.
package com.google.android.gms.location.places;

import java.util.List;

public class PlacePhotoMetadataBuffer extends StandInDataBuffer<PlacePhotoMetadata> {

    PlacePhotoMetadataBuffer(List<PlacePhotoMetadata> photos) {
        super(photos);
    }
}
