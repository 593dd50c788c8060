package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Models.OtaVehicleKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

import java.util.List;

/**
 * Keys arrive as OtaVehicleKey values that include their states. Failures go to onHttpError with
 * status, API code and exception, without an OtaHttpError.
 */
public interface GetKeysExtCallback {

    /**
     * Called after receiving the keys including their states.
     *
     * @param keys The list of received keys.
     */
    void onGetKeys(List<OtaVehicleKey> keys);

    /**
     * Called if an error occurred.
     *
     * @param responseCode The Http-status of the occurred error.
     * @param errorCode The API-error-code of the occurred error.
     * @param e The occurred exception.
     */
    void onHttpError(HttpStatus responseCode, ApiCode errorCode, Exception e);
}
