package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.Renrivo.labs.callebex.Models.OtaVehicleKey;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * A successful switch delivers the new key as an OtaVehicleKey. Failures carry an OtaHttpError,
 * the HTTP status, the API code and the exception.
 */
public interface OtaSwitchToKeyCallback {

    /**
     * Called after switching to the new key.
     *
     * @param otaVehicleKey The switched key.
     */
    void onKeySwitched(OtaVehicleKey otaVehicleKey);

    /**
     * Called if an error occurred.
     *  @param error The OtaHttpError which describes the occurred error.
     *  @param responseCode The Http-status of the occurred error.
     *  @param errorCode The API-error-code of the occurred error.
     *  @param e The occurred exception.
     */
    void onHttpError(OtaHttpError error, HttpStatus responseCode, ApiCode errorCode, Exception e);
}
