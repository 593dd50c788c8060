// Stand-in for Google Nearby Messages' Strategy (play-services-nearby, not served): only BLE_ONLY.
package com.google.android.gms.nearby.messages;

public class Strategy {
    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
