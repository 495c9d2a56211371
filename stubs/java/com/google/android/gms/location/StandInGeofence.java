// Part of the Google Play services client stand-in (no counterpart by this name in the real
// library): what Geofence.Builder builds. Parcelable so it can ride in the intent that reports a
// transition (GeofencingEvent reads it back).
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immutable holder of one geofence's settings as the builder passes them in. writeToParcel and
 * CREATOR read and write the fields in one fixed order because a Parcel is read back by position,
 * so a new field must be added to both in the same place. hashCode uses only the request id, which
 * equals also compares.
 */
public final class StandInGeofence implements Geofence, Parcelable {

    private final String requestId;
    private final int transitionTypes;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expirationDuration;
    private final int loiteringDelay;
    private final int notificationResponsiveness;

    StandInGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius,
                    long expirationDuration, int loiteringDelay, int notificationResponsiveness) {
        this.requestId = requestId;
        this.transitionTypes = transitionTypes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDuration = expirationDuration;
        this.loiteringDelay = loiteringDelay;
        this.notificationResponsiveness = notificationResponsiveness;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    /** Geofence.NEVER_EXPIRE, or milliseconds from registration. */
    public long getExpirationDuration() {
        return expirationDuration;
    }

    public int getLoiteringDelay() {
        return loiteringDelay;
    }

    public int getNotificationResponsiveness() {
        return notificationResponsiveness;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInGeofence)) {
            return false;
        }
        StandInGeofence g = (StandInGeofence) o;
        return requestId.equals(g.requestId) && transitionTypes == g.transitionTypes
                && latitude == g.latitude && longitude == g.longitude && radius == g.radius
                && expirationDuration == g.expirationDuration && loiteringDelay == g.loiteringDelay;
    }

    @Override
    public int hashCode() {
        return requestId.hashCode();
    }

    @Override
    public String toString() {
        return "Geofence{" + requestId + " at " + latitude + "," + longitude + " r=" + radius
                + "m transitions=" + transitionTypes + " loitering=" + loiteringDelay
                + "ms expiration=" + expirationDuration + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(requestId);
        out.writeInt(transitionTypes);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeFloat(radius);
        out.writeLong(expirationDuration);
        out.writeInt(loiteringDelay);
        out.writeInt(notificationResponsiveness);
    }

    public static final Parcelable.Creator<StandInGeofence> CREATOR = new Parcelable.Creator<StandInGeofence>() {
        @Override
        public StandInGeofence createFromParcel(Parcel in) {
            return new StandInGeofence(in.readString(), in.readInt(), in.readDouble(), in.readDouble(),
                    in.readFloat(), in.readLong(), in.readInt(), in.readInt());
        }

        @Override
        public StandInGeofence[] newArray(int size) {
            return new StandInGeofence[size];
        }
    };
}
