package com.Renrivo.android.slitte.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings store: one SharedPreferences file, read and written by key. */
public final class Preferences {
    private static final String FILE = "SLITTE_PREFERENCES";

    private Preferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean exists(Context context, String key) {
        return context != null && prefs(context).contains(key);
    }

    public static String getPreference(Context context, String key, String defaultValue) {
        return context == null ? defaultValue : prefs(context).getString(key, defaultValue);
    }

    public static int getPreference(Context context, String key, int defaultValue) {
        return context == null ? defaultValue : prefs(context).getInt(key, defaultValue);
    }

    public static long getPreference(Context context, String key, long defaultValue) {
        return context == null ? defaultValue : prefs(context).getLong(key, defaultValue);
    }

    public static boolean getPreference(Context context, String key, boolean defaultValue) {
        return context == null ? defaultValue : prefs(context).getBoolean(key, defaultValue);
    }

    /** A null value removes the key. */
    public static void setPreference(Context context, String key, String value) {
        if (context == null) return;
        if (value == null) removePreference(context, key);
        else prefs(context).edit().putString(key, value).apply();
    }

    public static void setPreference(Context context, String key, int value) {
        if (context != null) prefs(context).edit().putInt(key, value).apply();
    }

    public static void setPreference(Context context, String key, long value) {
        if (context != null) prefs(context).edit().putLong(key, value).apply();
    }

    public static void setPreference(Context context, String key, boolean value) {
        if (context != null) prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void removePreference(Context context, String key) {
        if (context != null) prefs(context).edit().remove(key).apply();
    }
}
