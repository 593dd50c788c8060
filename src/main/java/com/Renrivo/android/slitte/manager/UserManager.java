package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

/** The logged-in user's data the app keeps: the badge count last shown. */
public final class UserManager {
    private static final UserManager INSTANCE = new UserManager();

    private UserManager() {
    }

    public static UserManager getINSTANCE() {
        return INSTANCE;
    }

    public int getBadgeCount() {
        return Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_BADGE_COUNT", 0);
    }
}
