package com.renrivo.labs.pslocklibrary.PsLockState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockNotifiedData;
import com.renrivo.labs.pslocklibrary.PsLockUtil;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** What the lock reported: lock state, battery, unlock duration, door. */
public class PsLockData extends DeviceData {
    private Boolean unlocked;
    private Integer batVal;
    private Integer unlockDuration;
    private Boolean doorOpened;
    private boolean lastResultOk;

    public Boolean isUnlocked() { return unlocked; }
    public Integer getBatVal() { return batVal; }
    public Integer getUnlockDuration() { return unlockDuration; }
    public Boolean isDoorOpened() { return doorOpened; }

    @Override
    public boolean updateByScanRecord(byte[] scanRecord, ScanRecord scanRecordObj, String mac) {
        byte[] data = scanRecordObj != null ? scanRecordObj.getManufacturerSpecificData(PsLockUtil.MANUFACTURER_ID) : null;
        if (data == null || data.length < 2) return false;
        return set(data[0] == 1, data[1] & 0xFF, unlockDuration, doorOpened);
    }

    public boolean update(PsLockNotifiedData notifiedData) {
        PsLockNotifiedData.StateNotifyData state = notifiedData.getStateNotifyData();
        if (state == null) return false;
        lastResultOk = state.result == PsLockNotifiedData.RESULT_OK;
        return set(state.unlocked, state.batVal, state.unlockDuration, state.doorOpened);
    }

    /** After the lock confirmed an action: takes over the value the action set (name, unlock time). */
    public boolean setExpectedResponseValues(Device device, DeviceAction action) {
        if (!lastResultOk || action.getType() == null) return false;
        if (action.getType() == 302 && action.getStringValue() != null) {
            device.updateBluetoothName(action.getStringValue().getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (action.getType() == 303 && action.getValue() != null) return set(unlocked, batVal, action.getValue(), doorOpened);
        return false;
    }

    private boolean set(Boolean unlocked, Integer batVal, Integer unlockDuration, Boolean doorOpened) {
        boolean changed = !Objects.equals(this.unlocked, unlocked) || !Objects.equals(this.batVal, batVal)
                || !Objects.equals(this.unlockDuration, unlockDuration) || !Objects.equals(this.doorOpened, doorOpened);
        this.unlocked = unlocked;
        this.batVal = batVal;
        this.unlockDuration = unlockDuration;
        this.doorOpened = doorOpened;
        return changed;
    }
}
