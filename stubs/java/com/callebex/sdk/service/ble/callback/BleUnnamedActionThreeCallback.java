// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's answer to UnnamedActionThree.
package com.callebex.sdk.service.ble.callback;

public interface BleUnnamedActionThreeCallback extends BleVehicleDataCallback {
    void onUnnamedActionThree();
}
