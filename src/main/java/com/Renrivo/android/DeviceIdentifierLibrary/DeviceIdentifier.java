package com.Renrivo.android.DeviceIdentifierLibrary;

import android.content.Context;
import android.provider.Settings;

/** A stable id of this device (Android's id for the app's signing key). */
public final class DeviceIdentifier {
    private DeviceIdentifier() {
    }

    public static String getDeviceIdentifier(Context context) {
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
