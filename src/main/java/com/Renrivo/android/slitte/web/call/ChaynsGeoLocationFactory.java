package com.Renrivo.android.slitte.web.call;

/** The geo-location calls' data: the location-tracking settings a page stored (PREF_LOCATION_TRACKING_SETTINGS, JSON). */
public class ChaynsGeoLocationFactory {
    public static class LocationTrackingSettings {
        public int interval;
        public float distance;
        public int trackingType;
        public String postUrl;
    }
}
