package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * When isAlreadyEnabled is true, the key was returned without being enabled again. Failures carry
 * an OtaHttpError, the HTTP status, the API code and the exception.
 */
public interface OtaKeyEnableCallback {

    /**
     * Called after a key has been enabled.
     *
     * @param key The enabled key.
     * @param isAlreadyEnabled True if the key is already enabled, and instantly returned without being enabled.
     */
    void onEnableKey(OtaKey key, boolean isAlreadyEnabled);

    /**
     * Called if an error occurred.
     *  @param error The OtaHttpError which describes the occurred error.
     *  @param responseCode The Http-status of the occurred error.
     *  @param errorCode The API-error-code of the occurred error.
     *  @param e The occurred exception.
     */
    void onHttpError(OtaHttpError error, HttpStatus responseCode, ApiCode errorCode, Exception e);
}
