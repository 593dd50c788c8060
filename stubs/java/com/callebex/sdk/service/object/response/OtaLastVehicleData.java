// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): a vehicle's data as last synced to
// the SDK's server, answered while no box is connected.
package com.callebex.sdk.service.object.response;

public class OtaLastVehicleData extends OtaVehicleData {
    public OtaLastVehicleData(OtaVehicleData data) {
        super(data.getVehicleId(), data.isDoorsLocked(), data.isEngineEnabled());
    }
}
