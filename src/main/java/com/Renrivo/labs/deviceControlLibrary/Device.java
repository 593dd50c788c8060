package com.renrivo.labs.deviceControlLibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

/** A device of a module: what its advertisement said, its connection state and the module's data about it. */
public class Device {
    private final DeviceControlModule module;
    private String mac;
    private String name;
    private BluetoothDevice bluetoothDevice;
    private byte[] scanRecord;
    private ScanRecord scanRecordObj;
    private DeviceData data;
    private DeviceConnectionState connectionState = DeviceConnectionState.DISCONNECTED;

    Device(DeviceControlModule module, String mac, String name) {
        this.module = module;
        this.mac = mac;
        this.name = name;
        this.data = module.getEmptyDeviceData();
    }

    void setScanResult(ScanResult result) {
        bluetoothDevice = result.getDevice();
        mac = bluetoothDevice.getAddress();
        scanRecordObj = result.getScanRecord();
        scanRecord = scanRecordObj != null ? scanRecordObj.getBytes() : null;
        if (scanRecordObj != null && scanRecordObj.getDeviceName() != null) name = scanRecordObj.getDeviceName();
    }

    public String getMac() { return mac; }
    public String getName() { return name; }
    public BluetoothDevice getBluetoothDevice() { return bluetoothDevice; }
    public byte[] getScanRecord() { return scanRecord; }
    public ScanRecord getScanRecordObj() { return scanRecordObj; }
    public DeviceData getData() { return data; }
    public void setData(DeviceData data) { this.data = data; }
    public DeviceConnectionState getConnectionState() { return connectionState; }
    void setConnectionState(DeviceConnectionState connectionState) { this.connectionState = connectionState; }

    public void resetData() {
        data = module.getEmptyDeviceData();
    }

    /** The device told its name (null-terminated text). */
    public void updateBluetoothName(byte[] nameData) {
        name = BaseUtil.getPrettyString(nameData);
    }
}
