package com.renrivo.labs.mokoplug.MokoPlugState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.mokoplug.MokoPlugModule;

import java.nio.ByteBuffer;

/** What the plug reported (replies as described in MokoPlugModule): switch, electricity, countdown, power-on state. */
public class MokoplugData extends DeviceData {
    private Boolean switchState;
    private Boolean overloadState;
    private Float voltage;
    private Float current;
    private Float power;
    private Boolean countdownActivated;
    private Integer countdownValueSet;
    private Integer countdownRemainingTimeS;
    private Integer powerOnSwitchState;

    public Boolean getSwitchState() { return switchState; }
    public Boolean getOverloadState() { return overloadState; }
    /** Volt. */
    public Float getVoltage() { return voltage; }
    /** Ampere. */
    public Float getCurrent() { return current; }
    /** Watt. */
    public Float getPower() { return power; }
    public Boolean getCountdownActivated() { return countdownActivated; }
    public Integer getCountdownValueSet() { return countdownValueSet; }
    public Integer getCountdownRemainingTimeS() { return countdownRemainingTimeS; }
    public Integer getPowerOnSwitchState() { return powerOnSwitchState; }

    /** Manufacturer data: [switch state, overload state]. */
    @Override
    public boolean updateByScanRecord(byte[] scanRecord, ScanRecord scanRecordObj, String mac) {
        byte[] data = scanRecordObj != null ? scanRecordObj.getManufacturerSpecificData(MokoPlugModule.MANUFACTURER_ID) : null;
        if (data == null || data.length < 2) return false;
        switchState = data[0] == 1;
        overloadState = data[1] == 1;
        return true;
    }

    /** A reply frame [command, payload]; false when it carries nothing this data knows. */
    @Override
    public boolean update(Object receivedData) {
        ByteBuffer reply = ByteBuffer.wrap((byte[]) receivedData);
        switch (reply.get()) {
            case MokoPlugModule.CMD_SWITCH:
                switchState = reply.get() == 1;
                return true;
            case MokoPlugModule.CMD_POWER_ON_STATE:
                powerOnSwitchState = (int) reply.get();
                return true;
            case MokoPlugModule.CMD_ELECTRICITY:
                voltage = reply.getShort() / 10f;
                current = reply.getShort() / 1000f;
                power = reply.getShort() / 10f;
                overloadState = reply.get() == 1;
                return true;
            case MokoPlugModule.CMD_COUNTDOWN_READ:
            case MokoPlugModule.CMD_COUNTDOWN_SET:
                countdownActivated = reply.get() == 1;
                countdownValueSet = reply.getInt();
                countdownRemainingTimeS = reply.getInt();
                return true;
            default:
                return false;
        }
    }
}
