package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** Called when a write (actionType 1) or read (0) of a characteristic has completed. */
public interface CharacteristicActionCallback {
    void onCharacteristicAction(int actionType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
