package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.object.response.OtaKey;

/**
 * onKeyEnded reports each ended key. onFinished follows once all keys are handled and is true only
 * if every key ended successfully. Failures go to onHttpError.
 */
public interface OtaAllKeysEndCallback {

    /**
     * Called after a key has been ended.
     *
     * @param key key that is now ended
     * @param isAlreadyEnded true if the key was already ended
     */
    void onKeyEnded(OtaKey key, boolean isAlreadyEnded);

    /**
     * Called after all keys has been ended.
     *
     * @param isSuccessful true if all keys have been ended successfully
     */
    void onFinished(boolean isSuccessful);

    /**
     * Called if an error occurred.
     *
     * @param error The OtaHttpError which describes the occurred error.
     * @param responseCode The Http-status of the occurred error.
     * @param errorCode    The API-error-code of the occurred error.
     * @param e            The occurred exception.
     */
    void onHttpError(OtaHttpError error, HttpStatus responseCode, ApiCode errorCode, Exception e);

}
