// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the answer to a BLE Disconnection.
package com.callebex.sdk.service.ble.callback;

public interface BleDisconnectionCallback extends BleCallback {
    void onDisconnected();
}
