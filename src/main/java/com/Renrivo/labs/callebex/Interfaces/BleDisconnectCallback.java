package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * onDisconnecting comes before the attempt. onDisconnected reports the result and is false also
 * when no attempt could be made. BLE failures arrive separately through onBleError.
 */
public interface BleDisconnectCallback {

    /**
     * Called after a disconnecting has been attempted or could not be attempted for some reason.
     *  @param isDisconnected True if disconnected, false otherwise.
     */
    void onDisconnected(boolean isDisconnected);

    /**
     * Called before a disconnecting is being attempted.
     */
    void onDisconnecting();


    /**
     * Called on an occurred ble error. Contains the ble error code if there was one.
     *  @param error The OtaBleError which describes the occurred error.
     *  @param errorCode The error code.
     *  @param e The occurred exception if there was one.
     */
    void onBleError(OtaBleError error, BleError errorCode, Exception e);
}
