package com.Renrivo.android.slitte.events;

/** A request to select a tapp: by id, name, shown text or position, with URL parameters for it. */
public class OnSelectTapEvent {
    public enum TapEventType {
        TAPPID, NAME, TEXT, POSITION
    }

    public final Object value;
    public final String params;
    public final TapEventType type;
    /** The first flag asks to reload the tapp even when it is already shown. */
    public final boolean[] flags;

    public OnSelectTapEvent(Object value, String params, TapEventType type, boolean... flags) {
        this.value = value;
        this.params = params;
        this.type = type;
        this.flags = flags;
    }

    public boolean isForceReload() {
        return flags.length > 0 && flags[0];
    }
}
