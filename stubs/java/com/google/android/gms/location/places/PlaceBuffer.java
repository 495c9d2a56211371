// Stand-in for the Google Play services Places client (play-services-places): the places a
// getPlaceById call found, in the order of the ids asked for.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer extends StandInDataBuffer<Place> implements Result {

    private final Status status;
    private final CharSequence attributions;

    PlaceBuffer(Status status, List<Place> places, CharSequence attributions) {
        super(places);
        this.status = status;
        this.attributions = attributions;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public CharSequence getAttributions() {
        return attributions;
    }
}
