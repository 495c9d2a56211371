// Stand-in for the Google Play services location library (play-services-location): the entry
// point of activity recognition.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("ActivityRecognition.API");

    public static final ActivityRecognitionApi ActivityRecognitionApi = LocationStandIn.ACTIVITY_RECOGNITION;

    private ActivityRecognition() {
    }
}
