// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the BLE errors.
package com.callebex.sdk.service.ble.enumerator;

public enum BleError {
    DEVICE_NOT_FOUND, NOT_CONNECTED, TIME_OUT_CONNECTION, INTERNAL_ERROR
}
