// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the answer to a BLE Connection.
package com.callebex.sdk.service.ble.callback;

public interface BleConnectionCallback extends BleCallback {
    void onConnected();
}
