package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

/** Steps of a command as the listener sees them; ON_PROGRESS_FINISHED goes to the module only. */
public enum ProgressType {
    ON_SCAN_STARTED,
    ON_DEVICE_FOUND,
    ON_CONNECTING,
    ON_CONNECTED,
    ON_CONNECTION_READY,
    ON_ACTION_SENT,
    ON_DATA_CHANGED,
    ON_DISCONNECTED,
    ON_COMMAND_FINISHED,
    ON_COMMAND_ERROR,
    ON_PROGRESS_FINISHED
}
