package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import android.bluetooth.le.ScanSettings;

public enum BleScanMode {
    LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    BALANCED(ScanSettings.SCAN_MODE_BALANCED),
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    private final int value;

    BleScanMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The Android scan mode number (0..2) or the name; anything else gives LOW_LATENCY. */
    public static BleScanMode parse(Object mode) {
        for (BleScanMode m : values()) {
            if (String.valueOf(m.value).equals(String.valueOf(mode)) || m.name().equalsIgnoreCase(String.valueOf(mode))) return m;
        }
        return LOW_LATENCY;
    }
}
