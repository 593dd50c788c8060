package com.renrivo.labs.deviceControlLibrary;

/** Gets every step of a command, ending with ON_COMMAND_FINISHED or ON_COMMAND_ERROR. */
public interface ProgressListener {
    void onProgress(DeviceProgress progress);
}
