// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the server's answer to SyncVehicleData.
package com.callebex.sdk.service.api.callback;

public interface SyncVehicleDataCallback extends ApiCallback {
    void onVehicleDataSync();
}
