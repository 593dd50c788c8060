// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the answer to a BLE Scan.
package com.callebex.sdk.service.ble.callback;

public interface BleScanCallback extends BleCallback {
    void onDeviceFound();
}
