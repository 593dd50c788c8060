package com.Renrivo.labs.callebex.Interfaces;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * When isAlreadyCreated is true, an existing key is returned without creating one. Errors carry
 * the HTTP status, API code and exception, but no OtaHttpError.
 */
public interface CreatedKeyCallback {

    /**
     * Called after creating a new key. The created key is returned if the creation was successful.
     *
     * @param key The created key.
     * @param isAlreadyCreated True if the key is already created, and instantly returned without being created.
     */
    void onCreatedKey(OtaKey key, boolean isAlreadyCreated, boolean endTimeUpdated);

    /**
     * Called if an error occurred.
     *
     * @param responseCode The Http-status of the occurred error.
     * @param errorCode The API-error-code of the occurred error.
     * @param e The occurred exception.
     */
    void onHttpError(HttpStatus responseCode, ApiCode errorCode, Exception e);

}
