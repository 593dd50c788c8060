package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.Renrivo.labs.callebex.Models.CurrentVehicle;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * One listener for every stage of the flow: initialization, authentication, key handling,
 * scanning, connecting, commands and reset.
 */
public interface BleCommandCallback {

    /**
     * Called after the sdk has been initialized.
     *
     * @param isInitialized True if the initialization was successful, false otherwise.
     */
    void onSdkServiceInitialized(boolean isInitialized);

    /**
     * Called after the user has been authenticated.
     *
     * @param isAuth True if the user could be authenticated, false otherwise.
     */
    void onChaynsUserAuthenticated(boolean isAuth);

    /**
     * Called if the Sdk has been authorized.
     */
    void onSdkAuthenticated(boolean isAuth);

    /**
     * Called after a created key has been received.
     *
     * @param key   The created key.
     * @param isAlreadyCreated True if the key is already created, and instantly returned without being created.
     */
    void onKeyCreated(OtaKey key, boolean isAlreadyCreated, boolean endTimeUpdated);

    /**
     * Called after a key has been enabled.
     *
     * @param key The enabled key.
     * @param isAlreadyEnabled True if the key is already enabled, and instantly returned without being enabled.
     */
    void onKeyEnabled(OtaKey key, boolean isAlreadyEnabled);

    /**
     * Called after a key has been ended.
     *
     * @param key The ended key.
     * @param isAlreadyEnded True if the key is already ended, and instantly returned without being ended.
     */
    void onKeyEnded(OtaKey key, boolean isAlreadyEnded);

    /**
     * Called after a scan for a vehicle was started.
     * If scan can't be started, this method is called with isScanning == false.
     */
    void onScanStarted(boolean isScanning);

    /**
     * Called after the scanning for a vehicle has been stopped.
     * If scan can't be stopped, this method is called with isStopped == false.
     */
    void onScanStopped(boolean isStopped);

    /**
     * Called when a vehicle has been found.
     */
    void onVehicleFound();

    /**
     * Called before a connecting is being attempted.
     */
    void onConnecting();

    /**
     * Called after a connecting has been attempted or could not be attempted for some reason.
     *
     * @param isConnected True if connected, false otherwise.
     */
    void onConnected(boolean isConnected);

    /**
     * Called before a disconnecting is being attempted.
     */
    void onDisconnecting();

    /**
     * Called after a disconnecting has been attempted or could not be attempted for some reason.
     *
     * @param isDisconnected True if disconnected, false otherwise.
     */
    void onDisconnected(boolean isDisconnected);

    /**
     * Called after the command has been performed.
     *
     * @param isPerformed True when the command could be performed.
     */
    void onCommandPerformed(boolean isPerformed);

    /**
     * Called before the command is being sent to the vehicle.
     */
    void onCommandSent();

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
     * Called after the command has been executed.
     */
    void onCommandExecuted();

    /**
     * Called after the execution has exited.
     */
    void onExecutionFinished();

    /**
     * Called on an occurred http error. Contains the http response code.
     *  @param error       The OtaHttpError which describes the occurred error.
     *  @param responseCode The http response code.
     *  @param errorCode The error code.
     *  @param e           The occurred exception if there was one.
     */
    void onHttpError(OtaHttpError error, HttpStatus responseCode, ApiCode errorCode, Exception e);

    /**
     * Called with the current vehicle.
     *
     * @param currentVehicle The current vehicle.
     */
    void onGetCurrentVehicle(CurrentVehicle currentVehicle);

    /**
     * Called after the reset has been performed.
     */
    void onResetSdk();

    /**
     * Called on an occurred ble error. Contains the ble error code if there was one.
     *  @param error       The OtaBleError which describes the occurred error.
     *  @param errorCode The error code.
     *  @param e           The occurred exception if there was one.
     */
    void onBleError(OtaBleError error, BleError errorCode, Exception e);
}
