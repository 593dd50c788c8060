package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

public enum ProgressErrorType {
    UNHANDLED_EXCEPTION(0),
    INVALID_PARAMETER(1),
    REQUIRED_ACTION_MISSING(2),
    ENCRYPT_ERROR(3),
    DECRYPT_ERROR(4),
    BLUETOOTH_ERROR(5),
    DEVICE_NOT_FOUND(6),
    CONNECT_TIMEOUT(7),
    ACTION_TIMEOUT(8),
    CONNECTION_LOST(9),
    UNAUTHORIZED(10),
    AUTHENTICATE_ERROR(11),
    PAIRING_BUTTON_NOT_PRESSED(12),
    COMMAND_QUEUE_FULL(13);

    private final int numVal;

    ProgressErrorType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
