package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * Besides the creation result, implementations also receive onKeyEnded. Both report already-done
 * cases through their boolean flag rather than as errors. Failures carry an OtaHttpError naming
 * the failed step.
 */
public interface KeyCreateProgressCallback {

    /**
     * Called after creating a new key. The created key is returned if the creation was successful.
     *
     * @param otaKey The created key.
     * @param isAlreadyCreated True if the key is already created, and instantly returned without being created.
     */
    void onCreatedKey(OtaKey otaKey, boolean isAlreadyCreated, boolean endTimeUpdated);

    /**
     * Called if an error occurred.
     *  @param error The OtaHttpError which describes the occurred error.
     *  @param responseCode The Http-status of the occurred error.
     *  @param errorCode The API-error-code of the occurred error.
     *  @param e The occurred exception.
     */
    void onHttpError(OtaHttpError error, HttpStatus responseCode, ApiCode errorCode, Exception e);

    /**
     * Called after a key has been ended.
     *
     * @param key The ended key.
     * @param isAlreadyEnded True if the key is already ended, and instantly returned without being ended.
     */
    void onKeyEnded(OtaKey key, boolean isAlreadyEnded);

}
