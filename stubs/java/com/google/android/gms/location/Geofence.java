// Stand-in for the Google Play services location library (play-services-location): a circular
// region watched for the device entering, leaving or staying in it. Built with Geofence.Builder;
// the fences are watched by GeofencingApi (see LocationStandIn).
package com.google.android.gms.location;

public interface Geofence {

    /** Transition bits; a fence's transition types are an OR of them. */
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    /** An expiration duration meaning the fence stays until it is removed. */
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationDuration = Long.MIN_VALUE;
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;
        private int loiteringDelay = -1;
        private int notificationResponsiveness;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis < 0 ? NEVER_EXPIRE : durationMillis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            if (latitude > 90.0 || latitude < -90.0) {
                throw new IllegalArgumentException("invalid latitude: " + latitude);
            }
            if (longitude > 180.0 || longitude < -180.0) {
                throw new IllegalArgumentException("invalid longitude: " + longitude);
            }
            if (radius <= 0.0f) {
                throw new IllegalArgumentException("invalid radius: " + radius);
            }
            this.regionSet = true;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        /**
         * A negative value is kept and build() accepts it in this stub, unlike the library, whose
         * build() rejects a negative notification responsiveness with an IllegalArgumentException.
         */
        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            this.notificationResponsiveness = notificationResponsivenessMs;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELL.");
            }
            if (expirationDuration == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            return new StandInGeofence(requestId, transitionTypes, latitude, longitude, radius,
                    expirationDuration, Math.max(0, loiteringDelay), notificationResponsiveness);
        }
    }
}
