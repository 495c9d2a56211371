// Stand-in for the Google Play services location library (play-services-location): the
// quality of service asked of the fused location provider. The stand-in hands requests on to
// Android's LocationManager (see FusedLocationProviderApi), which reads the priority and the
// smallest displacement; intervals are kept for the callers only.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class LocationRequest implements Parcelable {

    /**
     * The priority codes are 1 to 4 in this stub, unlike the library, where they are 100, 102, 104
     * and 105, so a raw priority number taken from the library makes setPriority throw here.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 1;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 2;
    public static final int PRIORITY_LOW_POWER = 3;
    /** Only locations that others ask for: handed on to the passive provider. */
    public static final int PRIORITY_NO_POWER = 4;

    private static final long DEFAULT_INTERVAL = 60L * 60L * 1000L;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = DEFAULT_INTERVAL;
    private long fastestInterval = DEFAULT_INTERVAL / 6;
    private boolean fastestIntervalExplicitlySet;
    private float smallestDisplacement;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        switch (priority) {
            case PRIORITY_HIGH_ACCURACY:
            case PRIORITY_BALANCED_POWER_ACCURACY:
            case PRIORITY_LOW_POWER:
            case PRIORITY_NO_POWER:
                this.priority = priority;
                return this;
            default:
                throw new IllegalArgumentException("invalid quality: " + priority);
        }
    }

    public int getPriority() {
        return priority;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        interval = millis;
        if (!fastestIntervalExplicitlySet) {
            fastestInterval = interval / 6;
        }
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        fastestIntervalExplicitlySet = true;
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("invalid displacement: " + meters);
        }
        smallestDisplacement = meters;
        return this;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    @Override
    public String toString() {
        return "LocationRequest{priority=" + priority + ", interval=" + interval
                + "ms, fastestInterval=" + fastestInterval + "ms, smallestDisplacement="
                + smallestDisplacement + "m}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(priority);
        out.writeLong(interval);
        out.writeLong(fastestInterval);
        out.writeInt(fastestIntervalExplicitlySet ? 1 : 0);
        out.writeFloat(smallestDisplacement);
    }

    public static final Parcelable.Creator<LocationRequest> CREATOR = new Parcelable.Creator<LocationRequest>() {
        @Override
        public LocationRequest createFromParcel(Parcel in) {
            LocationRequest r = new LocationRequest();
            r.priority = in.readInt();
            r.interval = in.readLong();
            r.fastestInterval = in.readLong();
            r.fastestIntervalExplicitlySet = in.readInt() != 0;
            r.smallestDisplacement = in.readFloat();
            return r;
        }

        @Override
        public LocationRequest[] newArray(int size) {
            return new LocationRequest[size];
        }
    };
}
