// Stand-in for the Google Play services Places client (play-services-places): a filter for the
// current-place lookup. The app only uses the empty filter, which lets every place through.
package com.google.android.gms.location.places;

public final class PlaceFilter {

    public PlaceFilter() {
    }
}
