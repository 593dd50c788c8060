package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.MyChaynsPushData;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** The push data of the mychayns sites, kept until the app version or language changes. */
public final class MyChaynsPushManager {
    private static final MyChaynsPushManager INSTANCE = new MyChaynsPushManager();
    static final String PREF_MYCHAYNS_PUSH_DATA = "PREF_MYCHAYNS_PUSH_DATA";

    private MyChaynsPushManager() {
    }

    public static MyChaynsPushManager getINSTANCE() {
        return INSTANCE;
    }

    /** The push look of a site (by location id), as stored; null when none is known. */
    public MyChaynsPushData getMyChaynsPushData(int locationId) {
        String json = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_MYCHAYNS_PUSH_DATA, null);
        if (json == null) return null;
        Map<Integer, MyChaynsPushData> all = new Gson().fromJson(json, new TypeToken<Map<Integer, MyChaynsPushData>>() {}.getType());
        return all == null ? null : all.get(locationId);
    }

    /** The push look of a site (by site id, e.g. "12345-67890"); null when none is known. */
    public MyChaynsPushData getMyChaynsPushData(String siteId) {
        String json = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_MYCHAYNS_PUSH_DATA, null);
        if (json == null || siteId == null) return null;
        Map<Integer, MyChaynsPushData> all = new Gson().fromJson(json, new TypeToken<Map<Integer, MyChaynsPushData>>() {}.getType());
        if (all == null) return null;
        for (MyChaynsPushData data : all.values()) {
            if (siteId.equals(data.getSiteId())) return data;
        }
        return null;
    }

    public void clearChaynsPushDatas() {
        Preferences.removePreference(SlitteApp.Companion.getAppContext(), PREF_MYCHAYNS_PUSH_DATA);
    }
}
