// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's answer to UnnamedActionFive.
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionFiveCallback extends BleVehicleDataCallback {
    void onUnnamedActionFive();
}
