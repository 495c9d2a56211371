// Stand-in for the Google Play services location library (play-services-location): the probable
// activities of the user at one moment, as delivered to the PendingIntent registered with
// ActivityRecognitionApi.requestActivityUpdates. Android has no activity recognition to hand on
// to, so a host (a test) builds a result with the public constructor and delivers it with
// LocationStandIn.sendActivityRecognitionResult(context, result), or puts it in an intent under
// ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT itself.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {

    /** Stand-in only: the intent extra that carries the result. */
    public static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this(Collections.singletonList(mostProbableActivity), time, elapsedRealtimeMillis);
    }

    /** probableActivities: most probable first (as callers expect); must not be empty. */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time, long elapsedRealtimeMillis) {
        if (probableActivities == null || probableActivities.isEmpty()) {
            throw new IllegalArgumentException("Must have at least 1 detected activity");
        }
        this.probableActivities = Collections.unmodifiableList(new ArrayList<>(probableActivities));
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return extractResult(intent) != null;
    }

    @SuppressWarnings("deprecation")
    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        try {
            extras.setClassLoader(ActivityRecognitionResult.class.getClassLoader());
            Object value = extras.get(EXTRA_ACTIVITY_RESULT);
            return value instanceof ActivityRecognitionResult ? (ActivityRecognitionResult) value : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The most probable activity first. */
    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    public DetectedActivity getMostProbableActivity() {
        return probableActivities.get(0);
    }

    /** The confidence of the given activity type, 0 when it is not listed. */
    public int getActivityConfidence(int activityType) {
        for (DetectedActivity activity : probableActivities) {
            if (activity.getType() == activityType) {
                return activity.getConfidence();
            }
        }
        return 0;
    }

    public long getTime() {
        return time;
    }

    public long getElapsedRealtimeMillis() {
        return elapsedRealtimeMillis;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities + ", timeMillis=" + time
                + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(probableActivities);
        out.writeLong(time);
        out.writeLong(elapsedRealtimeMillis);
    }

    public static final Parcelable.Creator<ActivityRecognitionResult> CREATOR = new Parcelable.Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            List<DetectedActivity> list = new ArrayList<>();
            in.readTypedList(list, DetectedActivity.CREATOR);
            long time = in.readLong();
            long elapsed = in.readLong();
            return new ActivityRecognitionResult(list, time, elapsed);
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
