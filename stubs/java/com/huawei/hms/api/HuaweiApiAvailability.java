// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run supplies the device token (system property hms.token) and starts the app's HmsMessageService with messages.
package com.huawei.hms.api;

import android.content.Context;

/**
 * HMS core is on this device when a run gives it a push token (system property {@code hms.token}); else the check
 * answers "missing" (1), as HMS does on devices without it.
 */
public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() { return INSTANCE; }
    public int isHuaweiMobileServicesAvailable(Context context) { return System.getProperty("hms.token") != null ? 0 : 1; }
    public static int getServicesVersionCode() { return -1; }
}
