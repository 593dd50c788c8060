// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the phone's BLE link to the vehicle.
package com.callebex.sdk.service.ble.enumerator;

public enum BluetoothState {
    DISCONNECTED, SCANNING, CONNECTING, CONNECTED, DISCONNECTING
}
