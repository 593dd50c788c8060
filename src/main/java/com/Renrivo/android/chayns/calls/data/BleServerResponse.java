package com.Renrivo.android.chayns.calls.data;

/** Answer of the BLE server call: the server's status (BleServerCall.BleServerStatus value). */
public class BleServerResponse {
    private int bleStatus;

    public int getBleStatus() {
        return bleStatus;
    }

    public void setBleStatus(int bleStatus) {
        this.bleStatus = bleStatus;
    }
}
