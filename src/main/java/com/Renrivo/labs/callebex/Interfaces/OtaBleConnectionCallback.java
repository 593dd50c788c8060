package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Unlike the other BLE callbacks, onBleError here receives no exception, only the OtaBleError and
 * the SDK BleError.
 */
public interface OtaBleConnectionCallback {


    /**
     * Called after a connecting has been attempted or could not be attempted for some reason.
     *
     * @param isConnected True if connected, false otherwise.
     */
    void onConnected(boolean isConnected);

    /**
     * Called on an occurred ble error. Contains the ble error code if there was one.
     *
     * @param error      The OtaBleError which describes the occurred error.
     * @param bleErrCode The error code.
     */
    void onBleError(OtaBleError error, BleError bleErrCode);


}
