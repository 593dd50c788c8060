// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's answers to lock.
package com.callebex.sdk.service.ble.callback;

public interface BleLockDoorsCallback extends BleVehicleDataCallback {
    void onLockingDoors();

    void onLockPerformed(boolean success);
}
