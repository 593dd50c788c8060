package com.Renrivo.labs.callebex.Interfaces;

import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

/**
 * Unlike AuthenticatedCallback, onError also receives an OtaHttpError naming the failed step. A
 * false result from onAuthenticated is an outcome, not an error.
 */
public interface CheckUserBookingCallback {

    /**
     * Called after the booking has been authenticated.
     *
     * @param isAuth True if the booking could be authenticated, false otherwise.
     */
    void onAuthenticated(boolean isAuth);

    /**
     * Called if an error occurred.
     *
     * @param otaEHttpError The OtaHttpError which describes the occurred error.
     * @param responseCode The Http-status of the occurred error.
     * @param errorCode The API-error-code of the occurred error.
     * @param e The occurred exception.
     */
    void onError(OtaHttpError otaEHttpError, HttpStatus responseCode, ApiCode errorCode, Exception e);

}
