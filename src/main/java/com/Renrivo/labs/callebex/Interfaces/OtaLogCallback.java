package com.Renrivo.labs.callebex.Interfaces;

/**
 * The throwable may be null, so implementations must check it before using it.
 */
public interface OtaLogCallback {

    /**
     * Log-callback to receive logs.
     *
     * @param priority  The priority specified for the output of the log.
     * @param tag       The tag used to assign the logs to a certain topic.
     * @param message   The actual log message.
     * @param throwable The occurred error (e.g. Exception). Can be null.
     */
    void onLog(int priority, String tag, String message, Throwable throwable);
}
