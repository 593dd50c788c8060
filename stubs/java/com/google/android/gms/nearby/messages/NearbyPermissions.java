// Stand-in for Google Nearby Messages' NearbyPermissions (play-services-nearby, not served).
package com.google.android.gms.nearby.messages;

public final class NearbyPermissions {
    public static final int DEFAULT = -1;
    public static final int BLE = 2;

    private NearbyPermissions() {
    }
}
