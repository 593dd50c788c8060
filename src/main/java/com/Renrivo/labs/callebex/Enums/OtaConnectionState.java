package com.Renrivo.labs.callebex.Enums;

import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;

public enum OtaConnectionState {

    /**
     * A connection attempt is in progress.
     */
    @SerializedName(value = "0")
    CONNECTING(0),

    /**
     * The connection has been established.
     */
    @SerializedName(value = "1")
    CONNECTED(1),

    /**
     * A disconnection attempt is in progress.
     */
    @SerializedName(value = "2")
    DISCONNECTING(2),

    /**
     * The connection has been terminated.
     */
    @SerializedName(value = "3")
    DISCONNECTED(3),

    /**
     * The process of a scan for nearby devices is in progress.
     */
    @SerializedName(value = "4")
    SCANNING(4),

    /**
     * The current state of the connection matches none of the other states.
     */
    @SerializedName(value = "5")
    UNKNOWN(5);


    /**
     * Set once by the constructor and equal to the serialized string, for example 5 and "5" for
     * UNKNOWN.
     */
    private int numVal;

    OtaConnectionState(int orderNum) {
        this.numVal = orderNum;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * Converts the SDK BluetoothState into this enum. A null argument throws NullPointerException,
     * because switching on a null enum does.
     */
    public static OtaConnectionState parse(BluetoothState state) {
        switch (state) {
            case DISCONNECTED:
                return OtaConnectionState.DISCONNECTED;
            case DISCONNECTING:
                return OtaConnectionState.DISCONNECTING;
            case SCANNING:
                return OtaConnectionState.SCANNING;
            case CONNECTING:
                return OtaConnectionState.CONNECTING;
            case CONNECTED:
                return OtaConnectionState.CONNECTED;
        }
        // Any SDK state not listed above, including states added to the SDK later, falls through
        // to UNKNOWN.
        return OtaConnectionState.UNKNOWN;
    }

}
