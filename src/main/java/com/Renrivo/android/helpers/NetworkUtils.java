package com.Renrivo.android.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.Renrivo.android.slitte.SlitteApp;

/** Whether the device has a network connection. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        Context context = SlitteApp.Companion.getAppContext();
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
