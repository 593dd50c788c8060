package com.Renrivo.labs.callebex.Interfaces;

/**
 * Receives only the exception, with no HTTP status or API code.
 */
public interface OtaGetKeysErrorCallback {

    /**
     * Called whenever an error (Exception) has been occurred.
     *
     * @param e The occurred exception.
     */
    void onError(Exception e);
}
