package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * The backend's answer for one beacon: the action to run ({@link #action}, typed by its "type";
 * older answers name only {@link #deprecatedActionType} and the {@link #chaynsLocation} to open).
 */
public class BeaconLocationResponse {
    public int actionType;
    public int deprecatedActionType;
    public JsonObject action;
    public String beaconId;
    public BeaconLocationRequest.Trigger trigger;
    public int eventType;
    public ChaynsLocation chaynsLocation;

    /** The action as the given type, or null when there is none or it is not of that shape. */
    public <T> T parseAction(Class<T> type) {
        try {
            return action == null ? null : new Gson().fromJson(action, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
