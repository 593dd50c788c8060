/*
 * Pairs the current connection state with the vehicle key in use, both mapped by Gson, and builds
 * a single log line from them.
 */
package com.Renrivo.labs.callebex.Models;

import com.Renrivo.labs.callebex.Enums.OtaConnectionState;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CurrentVehicle implements Serializable {
    @SerializedName("connectionState")
    private OtaConnectionState connectionState;
    @SerializedName("vehicleKey")
    private OtaVehicleKey vehicleKey;

    public OtaConnectionState getConnectionState() {
        return connectionState;
    }

    public OtaVehicleKey getVehicleKey() {
        return vehicleKey;
    }

    public void setConnectionState(OtaConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public void setVehicleKey(OtaVehicleKey vehicleKey) {
        this.vehicleKey = vehicleKey;
    }

    public String getLogString() {
        // A null state or key prints as an empty string; the key part delegates to
        // OtaVehicleKey.getLogString, which lists its ids, flags and validity timestamps.
        return "CurrentVehicle: connectionState = ".concat(connectionState != null ? connectionState.name() : "").concat(", vehicleKey = ").concat(vehicleKey != null ? vehicleKey.getLogString() : "");
    }
}
