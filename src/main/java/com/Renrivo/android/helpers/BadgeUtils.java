package com.Renrivo.android.helpers;

import android.content.Context;
import android.content.Intent;

import com.Renrivo.android.slitte.utils.Preferences;

/** The app icon's badge count: kept, and told to the launcher by the common badge broadcast. */
public final class BadgeUtils {
    static final String PREF_BADGE = "PREF_BADGE_COUNT";

    private BadgeUtils() {
    }

    public static void setBadge(Context context, int count) {
        Preferences.setPreference(context, PREF_BADGE, count);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.sendBroadcast(new Intent("android.intent.action.BADGE_COUNT_UPDATE").putExtra("badge_count", count)
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name", launcher == null ? null : launcher.getComponent().getClassName()));
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }
}
