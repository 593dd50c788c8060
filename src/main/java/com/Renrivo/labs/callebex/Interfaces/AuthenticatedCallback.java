package com.Renrivo.labs.callebex.Interfaces;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * A false result from onAuthenticated is an outcome, not an error. Failures go to onError with the
 * HTTP status, API code and exception.
 */
public interface AuthenticatedCallback {

    /**
     * Called after the user has been authenticated.
     *
     * @param isAuth True if the user could be authenticated, false otherwise.
     */
    void onAuthenticated(boolean isAuth);

    /**
     * Called if an error occurred.
     *
     * @param responseCode The Http-status of the occurred error.
     * @param errorCode The API-error-code of the occurred error.
     * @param e The occurred exception.
     */
    void onError(HttpStatus responseCode, ApiCode errorCode, Exception e);

}
