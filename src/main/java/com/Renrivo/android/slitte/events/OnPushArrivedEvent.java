package com.Renrivo.android.slitte.events;

/** A push arrived; its JSON goes on to the pages. */
public class OnPushArrivedEvent {
    public final String json;

    public OnPushArrivedEvent(String json) {
        this.json = json;
    }
}
