package com.Renrivo.android.chayns.api.models;

/** How one kind of push notification (by id) is shown: displayed at all, with sound, with vibration. */
public class PushSetting {
    private int id;
    private boolean display;
    private boolean sound;
    private boolean vibration;

    public int getId() { return id; }
    public boolean isDisplay() { return display; }
    public boolean isSound() { return sound; }
    public boolean isVibration() { return vibration; }
}
