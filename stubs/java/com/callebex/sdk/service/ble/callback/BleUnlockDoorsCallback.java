// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's answers to unlock.
package com.callebex.sdk.service.ble.callback;

public interface BleUnlockDoorsCallback extends BleVehicleDataCallback {
    void onUnlockingDoors();

    void onUnlockPerformed(boolean success);
}
