package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.callebex.sdk.service.ble.enumerator.BleError;

/**
 * Scan failures arrive through onBleError with an OtaBleError, the SDK BleError and an exception.
 */
public interface OtaBleScanCallback {

    /**
     * Called when the scan finds a device.
     */
    void onDeviceFound();

    /**
     * Called when a ble error occurred.
     *  @param error The OtaBleError which describes the occurred error.
     *  @param errorCode The error code.
     *  @param e           The occurred exception.
     */
    void onBleError(OtaBleError error, BleError errorCode, Exception e);
}
