package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * onCommandSent comes before the command reaches the vehicle, then onCommandPerformed with its
 * result, then onCommandExecuted.
 */
public interface OtaVehicleCommandCallback {

    /**
     * Called before the command is being sent to the vehicle.
     */
    void onCommandSent();

    /**
     * Called after the command has been performed.
     *
     * @param isPerformed True when the command could be performed.
     */
    void onCommandPerformed(boolean isPerformed);

    /**
     * Called after the command has been executed.
     */
    void onCommandExecuted();

    /**
     * Called when the vehicle data has been updated. Returns true if the given vehicle
     * data should be synchronized with the server.
     *
     * @param otaVehicleData updated VehicleData
     */
    boolean onVehicleDataUpdated(OtaVehicleData otaVehicleData);

    /**
     * Called when the vehicle data is being synchronized with the server.
     */
    void onVehicleDataSync();

    /**
     * Called when the last vehicle data has been updated.
     * @param lastVehicleData OtaLastVehicleData.
     */
    void onLastVehicleDataUpdated(OtaLastVehicleData lastVehicleData);

    /**
     * Called on an occurred http error. Contains the http response code.
     *
     * @param error       The OtaHttpError which describes the occurred error.
     * @param responseCode The http response code.
     * @param errorCode The error code.
     * @param e           The occurred exception if there was one.
     */
    void onHttpError(OtaHttpError error, HttpStatus responseCode, ApiCode errorCode, Exception e);

    /**
     * Called on an occurred ble error. Contains the ble error code if there was one.
     *
     * @param error       The OtaBleError which describes the occurred error.
     * @param errorCode The error code.
     * @param e           The occurred exception if there was one.
     */
    void onBleError(OtaBleError error, BleError errorCode, Exception e);
}
