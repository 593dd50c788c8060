package com.Renrivo.android.slitte.events;

import com.Renrivo.android.slitte.Globals;

/** SlitteDataService finished loading one kind of data; success is false when the server gave none. */
public class OnSlitteDataLoadedEvent {
    public final Globals.eDataTypes type;
    public final boolean success;

    public OnSlitteDataLoadedEvent(Globals.eDataTypes type, boolean success) {
        this.type = type;
        this.success = success;
    }
}
