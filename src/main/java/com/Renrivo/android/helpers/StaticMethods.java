package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Timer;

/** Small helpers about the installed app. */
public final class StaticMethods {
    private StaticMethods() {
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /** Only null or "" count as empty; whitespace does not. */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** The display's size as width x height in pixels, e.g. "1080x1920". */
    public static String getDisplaySize(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /** Cancels a timer, if there is one. */
    public static void stopTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }
}
