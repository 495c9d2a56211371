// Stand-in for the Google Play services Places client (play-services-places): a place near the
// device and how likely the device is at it (0 to 1).
package com.google.android.gms.location.places;

public interface PlaceLikelihood {

    Place getPlace();

    float getLikelihood();
}
