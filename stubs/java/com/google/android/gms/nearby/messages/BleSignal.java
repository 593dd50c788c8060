// Stand-in for Google Nearby Messages' BleSignal (play-services-nearby, not served): RSSI and announced TX power.
package com.google.android.gms.nearby.messages;

public class BleSignal {
    private final int rssi;
    private final int txPower;

    public BleSignal(int rssi, int txPower) {
        this.rssi = rssi;
        this.txPower = txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }
}
