// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): what a vehicle box reports of its
// state, taken when it was read.
package com.callebex.sdk.service.object.response;

public class OtaVehicleData {
    private final long vehicleId;
    private final boolean doorsLocked;
    private final boolean engineEnabled;
    private final long date;

    public OtaVehicleData(long vehicleId, boolean doorsLocked, boolean engineEnabled) {
        this.vehicleId = vehicleId;
        this.doorsLocked = doorsLocked;
        this.engineEnabled = engineEnabled;
        this.date = System.currentTimeMillis();
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public boolean isDoorsLocked() {
        return doorsLocked;
    }

    public boolean isEngineEnabled() {
        return engineEnabled;
    }

    public long getDate() {
        return date;
    }
}
