package com.Renrivo.android.chayns.api.models;

/** A push setting of the site: whether pushes of its kind are shown, make a sound and vibrate. */
public class PushSetting {
    private boolean display = true;
    private boolean sound = true;
    private boolean vibration = true;

    public boolean isDisplay() { return display; }
    public boolean isSound() { return sound; }
    public boolean isVibration() { return vibration; }
}
