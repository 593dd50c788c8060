package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.bluetooth.BluetoothGatt;

/** A connected peripheral: its GATT client. */
public class BleDevice {
    private final BluetoothGatt gatt;

    public BleDevice(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public String getMac() {
        return gatt.getDevice().getAddress();
    }
}
