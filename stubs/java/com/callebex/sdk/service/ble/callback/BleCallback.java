// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): what every BLE callback answers on failure.
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BleError;

public interface BleCallback {
    void onBleError(BleError bleError);
}
