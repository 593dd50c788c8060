// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle box's operations.
package com.callebex.sdk.service.object.response;

public enum OtaOperation {
    UNLOCK_DOORS, LOCK_DOORS, ENABLE_ENGINE, DISABLE_ENGINE, VEHICLE_DATA,
    UNNAMED_ACTION_ONE, UNNAMED_ACTION_TWO, UNNAMED_ACTION_THREE, UNNAMED_ACTION_FOUR, UNNAMED_ACTION_FIVE, UNNAMED_ACTION_SIX
}
