package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * When isAlreadyEnded is true, the key was returned without being ended again. Failures come with
 * an OtaHttpError, the HTTP status, the API code and the exception.
 */
public interface OtaEndKeyCallback {

    /**
     * Called after a key has been ended.
     *
     * @param key The ended key.
     * @param isAlreadyEnded True if the key is already ended, and instantly returned without being ended.
     */
    void onKeyEnded(OtaKey key, boolean isAlreadyEnded);

    /**
     * Called if an error occurred.
     *  @param error an enum which describes the occurred error.
     *  @param responseCode The Http-status of the occurred error.
     *  @param errorCode The API-error-code of the occurred error.
     *  @param e The occurred exception.
     */
    void onHttpError(OtaHttpError error, HttpStatus responseCode, ApiCode errorCode, Exception e);

}
