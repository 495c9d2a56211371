// Stand-in for the Google Play services location library (play-services-location): activity
// recognition updates to a PendingIntent. Android has no activity recognition, so the stand-in
// only keeps the registration; LocationStandIn.sendActivityRecognitionResult delivers a result.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface ActivityRecognitionApi {

    PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent);

    PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent);
}
