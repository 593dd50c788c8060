package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import android.bluetooth.le.ScanSettings;

public enum BleMatchMode {
    AGGRESSIVE(ScanSettings.MATCH_MODE_AGGRESSIVE),
    STICKY(ScanSettings.MATCH_MODE_STICKY);

    private final int value;

    BleMatchMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The Android match mode number (1, 2) or the name; anything else gives AGGRESSIVE. */
    public static BleMatchMode parse(Object mode) {
        for (BleMatchMode m : values()) {
            if (String.valueOf(m.value).equals(String.valueOf(mode)) || m.name().equalsIgnoreCase(String.valueOf(mode))) return m;
        }
        return AGGRESSIVE;
    }
}
