package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;

/** The push data of the mychayns sites, kept until the app version or language changes. */
public final class MyChaynsPushManager {
    private static final MyChaynsPushManager INSTANCE = new MyChaynsPushManager();
    static final String PREF_MYCHAYNS_PUSH_DATA = "PREF_MYCHAYNS_PUSH_DATA";

    private MyChaynsPushManager() {
    }

    public static MyChaynsPushManager getINSTANCE() {
        return INSTANCE;
    }

    public void clearChaynsPushDatas() {
        Preferences.removePreference(SlitteApp.Companion.getAppContext(), PREF_MYCHAYNS_PUSH_DATA);
    }
}
