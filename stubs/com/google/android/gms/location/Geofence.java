// Stand-in for the Play services location library's geofence.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;
        private long mExpiration;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            mExpiration = durationMillis;
            return this;
        }

        public Geofence build() {
            // Only the request ID is checked here, while the Play services builder also throws
            // when the region, the transition types or the expiration were never set.
            if (mRequestId == null) throw new IllegalArgumentException("Request ID not set.");
            final String text = "Geofence[" + mRequestId + " " + mLatitude + "," + mLongitude + " r=" + mRadius
                    + " transitions=" + mTransitionTypes + " expires=" + mExpiration + "]";
            final String requestId = mRequestId;
            return new Geofence() {
                @Override
                public String getRequestId() {
                    return requestId;
                }

                @Override
                public String toString() {
                    return text;
                }
            };
        }
    }
}
