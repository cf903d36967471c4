// A plain stand-in for Google Play services' location API, which no registry here serves (Play
// services is a service of the device). It has only the members the library calls.
package com.google.android.gms.location;

/**
 * A circular area to monitor, known by its request id. The transition constants are bit flags, so
 * an area subscribed to several transitions ORs them together.
 */
public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    /**
     * Builds a Geofence. The stand-in never watches the device's position (a test plays a
     * transition by firing the PendingIntent that LocationClient keeps), so only the request id
     * is kept; the region, expiration and transition types are accepted and have no effect.
     */
    class Builder {

        private String mRequestId;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        /**
         * @param durationMillis time from now, in milliseconds, after which the geofence expires
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /**
         * @param transitionTypes GEOFENCE_TRANSITION_* flags ORed together
         */
        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        public Geofence build() {
            final String requestId = mRequestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return requestId;
                }
            };
        }
    }
}
