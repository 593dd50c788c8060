package com.Renrivo.android.chayns.calls.data;

/** Answer of the Bluetooth status check. */
public class BluetoothEnabledCallResponse {
    private final boolean enabled;
    private final int status;

    public BluetoothEnabledCallResponse(boolean enabled, int status) {
        this.enabled = enabled;
        this.status = status;
    }
}
