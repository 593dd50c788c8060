package com.Renrivo.labs.callebex.Interfaces;

import android.content.ComponentName;

/**
 * A false result from onInitialized differs from onError, which gives the service component name
 * and the cause.
 */
public interface OtaSdkInitializationCallback {

    /**
     * Called after the sdk has been initialized.
     */
    void onInitialized(boolean isInitialized);

    /**
     * Called whenever an error has occurred during the initialization.
     *
     * @param name   The name of the connection to the Ota-Service.
     * @param cause  The Exception which caused the error.
     */
    void onError(ComponentName name, Exception cause);
}
