package com.renrivo.labs.omnilibrary.OmniState;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;

/**
 * An Omni lock's state as the BLE lock call reports it. Plainest form: the library has no Omni module yet, so
 * nothing fills it and a lock type 1 command ends with the library's "no module" error.
 */
public class OmniData extends DeviceData {
    private Boolean authOk, unlocked, autoUnlockOnLowBattery, unlockModeBleOnly, antiTheftModeAuto;
    private Integer batVal, deviceType, errorCode;
    private Float batVoltage;
    private String version, revision;

    public Boolean isAuthOk() { return authOk; }
    public Boolean isUnlocked() { return unlocked; }
    public Integer getBatVal() { return batVal; }
    public Float getBatVoltage() { return batVoltage; }
    public Integer getDeviceType() { return deviceType; }
    public Integer getErrorCode() { return errorCode; }
    public Boolean getAutoUnlockOnLowBattery() { return autoUnlockOnLowBattery; }
    public String getVersion() { return version; }
    public String getRevision() { return revision; }
    public Boolean getUnlockModeBleOnly() { return unlockModeBleOnly; }
    public Boolean getAntiTheftModeAuto() { return antiTheftModeAuto; }
}
