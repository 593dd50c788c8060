// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's data: current (connected) or as last synced to the server.
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;

public interface BleVehicleDataCallback extends BleCallback {
    void onVehicleDataUpdated(OtaVehicleData otaVehicleData);

    void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData);
}
