package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Progress runs from onScanStarted through onVehicleFound and onConnecting to onConnected.
 * Connecting continues on the found vehicle only when onVehicleFound returns true. A scan that
 * cannot start is reported as onScanStarted(false).
 */
public interface OtaBleConnectProgressCallback {

    /**
     * Called after the actual scan has been started.
     * If scan can't be started, this method is called with isScanning == false.
     */
    void onScanStarted(boolean isScanning);

    /**
     * Called when a vehicle has been found. If true
     * connecting will be continued on the found vehicle.
     */
    boolean onVehicleFound();

    /**
     * Called before a connecting is being attempted.
     */
    void onConnecting();

    /**
     * Called after a connecting has been attempted or could not be attempted for some reason.
     *  @param isConnected True if connected, false otherwise.
     */
    void onConnected(boolean isConnected);

    /**
     * Called on an occurred ble error. Contains the ble error code if there was one.
     *  @param error The OtaBleError which describes the occurred error.
     *  @param errorCode The error code.
     *  @param e The occurred exception if there was one.
     */
    void onBleError(OtaBleError error, BleError errorCode, Exception e);

}
