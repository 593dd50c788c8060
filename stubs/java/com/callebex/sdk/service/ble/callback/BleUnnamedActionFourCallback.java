// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's answer to UnnamedActionFour.
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionFourCallback extends BleVehicleDataCallback {
    void onUnnamedActionFour();
}
