// Stand-in for the Google Play services Places client (play-services-places): the places around
// the device, most likely first.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceLikelihoodBuffer extends StandInDataBuffer<PlaceLikelihood> implements Result {

    private final Status status;
    private final CharSequence attributions;

    PlaceLikelihoodBuffer(Status status, List<PlaceLikelihood> likelihoods, CharSequence attributions) {
        super(likelihoods);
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
