package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.bluetooth.models.Device;

import java.util.List;

/** A Bluetooth device found by a scan, as the page receives it: the scan's Device under the call library's name. */
public class BluetoothDevice extends Device {
    public BluetoothDevice(String name, String macAddress, List<String> uuids, int type, boolean paired, boolean connected) {
        super(name, macAddress, uuids, type, paired, connected);
    }
}
