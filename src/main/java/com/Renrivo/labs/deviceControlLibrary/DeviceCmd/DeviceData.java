package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.bluetooth.le.ScanRecord;

/** What a module knows about one device; each module keeps its own subclass. */
public abstract class DeviceData {
    /** Takes what the device advertises; true when something changed. */
    public boolean updateByScanRecord(byte[] scanRecord, ScanRecord scanRecordObj, String mac) {
        return false;
    }

    /** Takes a reply the module decoded; true when something changed. */
    public boolean update(Object receivedData) {
        return false;
    }
}
