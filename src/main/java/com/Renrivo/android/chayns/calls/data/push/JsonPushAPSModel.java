package com.Renrivo.android.chayns.calls.data.push;

/** The aps part of a push payload: badge count (-1 for none), category, sound and the alert text. */
public class JsonPushAPSModel {
    private int badge = -1;
    private String category;
    private String sound;
    private String alert;

    public int getBadge() { return badge; }
    public String getCategory() { return category; }
    public String getSound() { return sound; }
    public String getAlert() { return alert; }
}
