package com.Renrivo.android.slitte;

/** App-wide enums: the kinds of data SlitteDataService loads, and the user modes of the tapp list. */
public final class Globals {
    private Globals() {
    }

    public enum eDataTypes {
        Settings, User, PushRegistration, Suffixes
    }

    public enum eUserModes {
        User, Admin
    }
}
