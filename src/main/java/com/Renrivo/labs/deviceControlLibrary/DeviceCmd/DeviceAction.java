package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;

import java.util.List;

/**
 * One requested action (type, value, string value). The module turns it into one or more BLE commands; the action
 * is finished when the write callback and, where one is expected, the response of its current command arrived.
 */
public class DeviceAction {
    private final Integer type;
    private final Integer value;
    private String stringValue;

    private List<Integer> bleCommandIds;
    private int currentBleCommandIndex = 0;
    private boolean executeCallbackReceived;
    private boolean responseReceived;
    private boolean valueCouldNotBeSet;

    public DeviceAction(Integer type, Integer value) {
        this(type, value, null);
    }

    public DeviceAction(Integer type, String stringValue) {
        this(type, null, stringValue);
    }

    public DeviceAction(Integer type, Integer value, String stringValue) {
        this.type = type;
        this.value = value;
        this.stringValue = stringValue;
    }

    public Integer getType() { return type; }
    public Integer getValue() { return value; }
    public String getStringValue() { return stringValue; }

    private List<Integer> getBleCommandIds(DeviceControlModule module) {
        if (bleCommandIds == null) bleCommandIds = module.getNecessaryBleCommandIds(this);
        return bleCommandIds;
    }

    /** The BLE command to send now, or -1 when the action has none (left). */
    public int getCurrentBleCommandId(DeviceControlModule module) {
        List<Integer> ids = getBleCommandIds(module);
        return ids != null && currentBleCommandIndex < ids.size() ? ids.get(currentBleCommandIndex) : -1;
    }

    public int getCurrentBleCommandIndex() {
        return currentBleCommandIndex;
    }

    /** Moves on to the action's next BLE command; false when the current one was its last. */
    public boolean switchToNextBleCommand(DeviceControlModule module) {
        List<Integer> ids = getBleCommandIds(module);
        if (ids == null || currentBleCommandIndex + 1 >= ids.size()) return false;
        currentBleCommandIndex++;
        return true;
    }

    /** Skips the remaining BLE commands: the current one counts as the last. */
    public void setLastBleCommandIndex(DeviceControlModule module) {
        List<Integer> ids = getBleCommandIds(module);
        currentBleCommandIndex = ids == null ? 0 : Math.max(0, ids.size() - 1);
    }

    public boolean isCompletelyFinished() {
        return executeCallbackReceived && responseReceived;
    }

    /** The device answered that the value could not be set: a restart of the command sends it again. */
    public boolean isTryAgain() {
        return valueCouldNotBeSet;
    }

    public boolean isValueCouldNotBeSet() {
        return valueCouldNotBeSet;
    }

    public void resetFinished() {
        executeCallbackReceived = false;
        responseReceived = false;
        valueCouldNotBeSet = false;
    }

    public void setActionResponseReceived(boolean received, boolean valueCouldNotBeSet) {
        this.responseReceived = received;
        this.valueCouldNotBeSet = valueCouldNotBeSet;
    }

    public void setActionExecuteCallbackReceived(boolean received) {
        this.executeCallbackReceived = received;
    }

    /** Drops the first count characters of the string value (the part a chunked write has sent). */
    public void removeCharsFromStringVal(int count) {
        if (stringValue != null) stringValue = stringValue.substring(Math.min(Math.max(count, 0), stringValue.length()));
    }
}
