package com.Renrivo.android.chayns.calls.data.push;

import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;

/** What the app tells the page about an arrived push: the push and its category. */
public class JsonPushEventModel {
    private JsonPushKeyModel push;
    private JsonPushCategory category;

    public void setPush(JsonPushKeyModel push) { this.push = push; }
    public void setCategory(JsonPushCategory category) { this.category = category; }
}
