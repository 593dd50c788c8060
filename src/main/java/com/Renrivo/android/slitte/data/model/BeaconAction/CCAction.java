package com.Renrivo.android.slitte.data.model.BeaconAction;

import com.google.gson.JsonElement;

/** A code action (BeaconAction.Type.CC_ACTION); its result goes back to the codes page as it came. */
public class CCAction {

    /** The result of a code action, handed to the codes web view unchanged. */
    public static class CCActionResultWrapper {
        private final JsonElement result;

        public CCActionResultWrapper(JsonElement result) {
            this.result = result;
        }

        public JsonElement getResult() {
            return result;
        }
    }
}
