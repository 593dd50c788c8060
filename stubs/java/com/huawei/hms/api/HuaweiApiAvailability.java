// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run delivers tokens and messages to the app's HmsMessageService subclass itself; there is no push server here.
package com.huawei.hms.api;

import android.content.Context;

/** This device has no HMS core: the check answers "missing" (1), as HMS does on such devices. */
public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() { return INSTANCE; }
    public int isHuaweiMobileServicesAvailable(Context context) { return 1; }
    public static int getServicesVersionCode() { return -1; }
}
