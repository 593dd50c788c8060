// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run supplies the device token (system property hms.token) and starts the app's HmsMessageService with messages.
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {
    private final Context context;

    private AGConnectServicesConfig(Context context) { this.context = context; }

    public static AGConnectServicesConfig fromContext(Context context) { return new AGConnectServicesConfig(context); }

    /** The app's AppGallery configuration; this build carries none. */
    public String getString(String path) { return null; }
}
