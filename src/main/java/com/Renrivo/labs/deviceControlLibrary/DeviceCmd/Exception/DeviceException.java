package com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;

/** A failed step of a device command; its type reaches the caller as the error's number. */
public class DeviceException extends Exception {
    private final ProgressErrorType exceptionType;

    public DeviceException(ProgressErrorType exceptionType, String message) {
        this(exceptionType, message, null);
    }

    public DeviceException(ProgressErrorType exceptionType, Throwable cause) {
        this(exceptionType, cause == null ? null : cause.getMessage(), cause);
    }

    public DeviceException(ProgressErrorType exceptionType, String message, Throwable cause) {
        super(message, cause);
        this.exceptionType = exceptionType;
    }

    public ProgressErrorType getExceptionType() {
        return exceptionType;
    }
}
