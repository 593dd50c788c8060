package com.Renrivo.android.helpers;

import android.content.Context;

import com.Renrivo.android.slitte.utils.Preferences;

/** The app icon's badge count (kept for the launchers that ask for it). */
public final class BadgeUtils {
    static final String PREF_BADGE = "PREF_BADGE_COUNT";

    private BadgeUtils() {
    }

    public static void setBadge(Context context, int count) {
        Preferences.setPreference(context, PREF_BADGE, count);
    }

    public static void clearBadge(Context context) {
        Preferences.setPreference(context, PREF_BADGE, 0);
    }
}
