// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's answer to UnnamedActionSix.
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionSixCallback extends BleVehicleDataCallback {
    void onUnnamedActionSix();
}
