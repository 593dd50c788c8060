package com.Renrivo.android.slitte.json.push;

import com.Renrivo.android.chayns.calls.data.push.JsonPushAPSModel;
import com.Renrivo.android.chayns.calls.data.push.JsonPushTp1Model;

/** A push message's payload (JSON) as the push services deliver it: type, title, tapp part and aps part. */
public class JsonPushKeyModel {
    private static int lastPushId;

    private String t;
    private String title;
    private JsonPushTp1Model tp1;
    private JsonPushAPSModel aps;
    private int pushId;
    private int index;

    public String getT() { return t; }
    public String getTitle() { return title; }
    public JsonPushTp1Model getTp1() { return tp1; }
    public JsonPushAPSModel getAps() { return aps; }
    public int getPushId() { return pushId; }

    /** Gives the push its own notification id. */
    public void setPushId() {
        synchronized (JsonPushKeyModel.class) {
            pushId = ++lastPushId;
        }
    }

    public void setIndex(int index) { this.index = index; }
}
