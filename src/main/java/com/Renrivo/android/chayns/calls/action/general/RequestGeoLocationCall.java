package com.Renrivo.android.chayns.calls.action.general;

import java.io.Serializable;

/**
 * The geo location a scan result carries (QRScanCall.QRScanCallResponse). The geo-location call
 * itself has no factory in the app, so it is not in the call table.
 */
public class RequestGeoLocationCall {

    public static class GeoLocation implements Serializable {
        private final double latitude;
        private final double longitude;
        private final float speed;

        public GeoLocation(double latitude, double longitude, float speed) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.speed = speed;
        }

        public double getLatitude() { return latitude; }
        public double getLongitude() { return longitude; }
        public float getSpeed() { return speed; }
    }
}
