package com.Renrivo.android.chayns.calls.data.push;

/** One action of a push: the category button it belongs to (-1 for the tap) and what it does. */
public class JsonPushAModel {
    private int buttonId = -1;
    private int actionType;

    public int getButtonId() { return buttonId; }
    public int getActionType() { return actionType; }
}
