package com.Renrivo.android.slitte.data.model;

/** The app-mode settings stored as JSON under PREF_SETTINGS_APP_MODE. */
public class AppModeSettings {
    public AppModeSettings() {
    }
}
