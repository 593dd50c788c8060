package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.Renrivo.android.chayns.api.models.PushCategory;
import com.Renrivo.android.chayns.api.models.PushSetting;
import com.Renrivo.android.chayns.calls.data.push.JsonPushCategory;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.data.model.TabGroup;
import com.Renrivo.android.slitte.utils.Preferences;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The site's settings as the server last sent them (kept in the preferences so a start without network has them):
 * theme, layout, login dialog, analytics ids and the tapp groups.
 */
public class SettingsManager {
    static final String PREF_SITE_SETTINGS = "PREF_SITE_SETTINGS";
    private static SettingsManager INSTANCE;

    private Settings settings = new Settings();

    /** The JSON the site's settings come as. */
    static class Settings {
        String themeColor;
        int themeMode;
        int layoutMode;
        int font;
        boolean forceLogin;
        String loginDialogUrl;
        String facebookID;
        String streamURL;
        List<String> gaIds;
        ArrayList<TabGroup> groups;
        Map<Integer, PushSetting> pushSettings;
        Map<String, PushCategory> pushCategories;
        Map<String, JsonPushCategory> jsonPushCategories;
    }

    private SettingsManager(Context context) {
        String json = Preferences.getPreference(context, PREF_SITE_SETTINGS, null);
        if (json != null) parse(json);
    }

    public static synchronized SettingsManager getINSTANCE(Context context) {
        if (INSTANCE == null) INSTANCE = new SettingsManager(context);
        return INSTANCE;
    }

    /** Takes new settings from the server; returns false (and keeps the old ones) when the JSON can't be read. */
    public synchronized boolean update(Context context, String json) {
        if (!parse(json)) return false;
        Preferences.setPreference(context, PREF_SITE_SETTINGS, json);
        return true;
    }

    private boolean parse(String json) {
        try {
            Settings parsed = new Gson().fromJson(json, Settings.class);
            if (parsed == null) return false;
            settings = parsed;
            TabManager.getINSTANCE().setTabGroups(parsed.groups);
            return true;
        } catch (JsonSyntaxException e) {
            return false;
        }
    }

    public List<String> getGaIds() {
        return settings.gaIds;
    }

    public String getThemeColor() {
        return settings.themeColor;
    }

    public ColorManager.MODE getThemeMode() {
        return settings.themeMode == 1 ? ColorManager.MODE.DARK : ColorManager.MODE.LIGHT;
    }

    public int getLayoutMode() {
        return settings.layoutMode;
    }

    /** The site's font (FontManager maps it to a font asset). */
    public int getFont() {
        return settings.font;
    }

    public boolean isForceLogin() {
        return settings.forceLogin;
    }

    /** The site's setting for pushes of a kind (1 or 2, as the push services ask); null when the site sets none. */
    public PushSetting getPushSetting(int type) {
        return settings.pushSettings == null ? null : settings.pushSettings.get(type);
    }

    public PushCategory getPushCategory(String name) {
        return settings.pushCategories == null ? null : settings.pushCategories.get(name);
    }

    public JsonPushCategory getJsonPushCategory(String name) {
        return settings.jsonPushCategories == null ? null : settings.jsonPushCategories.get(name);
    }

    public String getFacebookID() {
        return settings.facebookID;
    }

    public String getLoginDialogUrl() {
        return settings.loginDialogUrl;
    }

    /** The site's radio stream, or null when the site has none. */
    public String getStreamURL() {
        return settings.streamURL;
    }
}
