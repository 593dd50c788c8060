package com.Renrivo.android.chayns.calls.data;

import java.util.List;

/** A Bluetooth device found by a scan, as the page receives it. */
public class BluetoothDevice {
    private final String name;
    private final String macAddress;
    private final List<String> uuids;
    private final int type;
    private final boolean paired;
    private final boolean connected;

    public BluetoothDevice(String name, String macAddress, List<String> uuids, int type, boolean paired, boolean connected) {
        this.name = name;
        this.macAddress = macAddress;
        this.uuids = uuids;
        this.type = type;
        this.paired = paired;
        this.connected = connected;
    }
}
