package com.Renrivo.android.bluetooth.models;

import java.util.List;

/** A Bluetooth device a scan found: name, address, advertised service UUIDs, type (BluetoothDevice.DEVICE_TYPE_*), bond and link state. */
public class Device {
    private final String name;
    private final String macAddress;
    private final List<String> uuids;
    private final int type;
    private final boolean paired;
    private final boolean connected;

    public Device(String name, String macAddress, List<String> uuids, int type, boolean paired, boolean connected) {
        this.name = name;
        this.macAddress = macAddress;
        this.uuids = uuids;
        this.type = type;
        this.paired = paired;
        this.connected = connected;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public List<String> getUUIDS() {
        return uuids;
    }

    public int getType() {
        return type;
    }

    public boolean isPaired() {
        return paired;
    }

    public boolean isConnected() {
        return connected;
    }
}
