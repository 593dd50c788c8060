// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's answer to DisableEngine.
package com.callebex.sdk.service.ble.callback;

public interface BleDisableEngineCallback extends BleVehicleDataCallback {
    void onDisableEngine();
}
