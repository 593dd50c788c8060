package com.Renrivo.android.slitte.data.model.BeaconAction;

import com.google.gson.JsonObject;

/** The kinds of action the beacon backend answers with; an action names its kind in "type". */
public class BeaconAction {
    public enum Type {
        NONE(0), OPEN_CHAYNS_LOCATION(1), CC_ACTION(2);

        public final int value;

        Type(int value) {
            this.value = value;
        }
    }

    public static int getActionType(JsonObject action) {
        return action != null && action.has("type") ? action.get("type").getAsInt() : Type.NONE.value;
    }
}
