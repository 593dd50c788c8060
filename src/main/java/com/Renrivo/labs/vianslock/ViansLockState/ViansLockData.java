package com.renrivo.labs.vianslock.ViansLockState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.vianslock.ViansLockModule;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELKeyBean;

/** What the lock told: whether it is in pairing mode (advertised) and the key data of its assembly reply. */
public class ViansLockData extends DeviceData {
    private Boolean pairingMode;
    private NELKeyBean keyData;

    public Boolean getPairingMode() { return pairingMode; }
    public NELKeyBean getKeyData() { return keyData; }

    /** Manufacturer data: [pairing mode]. */
    @Override
    public boolean updateByScanRecord(byte[] scanRecord, ScanRecord scanRecordObj, String mac) {
        byte[] data = scanRecordObj != null ? scanRecordObj.getManufacturerSpecificData(ViansLockModule.MANUFACTURER_ID) : null;
        if (data == null || data.length < 1) return false;
        pairingMode = data[0] == 1;
        return true;
    }

    /** Takes the key data (NELKeyBean) parsed from the lock's assembly reply. */
    @Override
    public boolean update(Object receivedData) {
        if (!(receivedData instanceof NELKeyBean)) return false;
        keyData = (NELKeyBean) receivedData;
        return true;
    }
}
