/*
 * Bundles the options for one vehicle command: whether vehicle data is requested, scan and connect
 * timeouts in milliseconds, whether a scan precedes the connect, whether a notification icon
 * appears once connected and whether a connect timeout should disconnect. The no-argument
 * constructor, also returned by getDefault, gives a 10 s scan, a 30 s connect, scan before connect
 * and every other flag off. The five-argument constructor always leaves the disconnect flag off;
 * only the six-argument one sets it.
 */
package com.Renrivo.labs.callebex.Models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OtaCommandSettings implements Serializable {
    @SerializedName("requestVehicleData")
    private boolean requestVehicleData;
    @SerializedName("scanTimeoutMs")
    private int scanTimeoutMs;
    @SerializedName("connectTimeoutMs")
    private int connectTimeoutMs;
    @SerializedName("showNotificationIconOnConnected")
    private boolean showNotificationIconOnConnected;
    @SerializedName("scanBeforeConnect")
    private boolean scanBeforeConnect;
    @SerializedName("disconnectOnConnectionTimeout")
    private boolean disconnectOnConnectionTimeout;

    /**
     * Gson uses this no-argument constructor when deserializing, so fields absent from the JSON
     * keep these defaults instead of zero or false, e.g. a missing scanBeforeConnect stays true.
     */
    public OtaCommandSettings() {
        this.requestVehicleData = false;
        this.showNotificationIconOnConnected = false;
        this.scanTimeoutMs = 10000;
        this.connectTimeoutMs = 30000;
        this.scanBeforeConnect = true;
        this.disconnectOnConnectionTimeout = false;
    }

    /**
     * Timeouts are stored exactly as given, with no range check, so zero or negative values pass
     * through to whoever reads them.
     */
    public OtaCommandSettings(boolean requestVehicleData, boolean showNotificationIconOnConnected, int scanTimeoutMs, int connectTimeoutMs, boolean scanBeforeConnect) {
        this.requestVehicleData = requestVehicleData;
        this.showNotificationIconOnConnected = showNotificationIconOnConnected;
        this.scanTimeoutMs = scanTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.scanBeforeConnect = scanBeforeConnect;
        this.disconnectOnConnectionTimeout = false;
    }

    public OtaCommandSettings(boolean requestVehicleData, boolean showNotificationIconOnConnected, int scanTimeoutMs, int connectTimeoutMs, boolean scanBeforeConnect, boolean disconnectOnConnectionTimeout) {
        this.requestVehicleData = requestVehicleData;
        this.showNotificationIconOnConnected = showNotificationIconOnConnected;
        this.scanTimeoutMs = scanTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.scanBeforeConnect = scanBeforeConnect;
        this.disconnectOnConnectionTimeout = disconnectOnConnectionTimeout;
    }

    public boolean isRequestVehicleData() {
        return requestVehicleData;
    }

    public int getScanTimeoutMs() {
        return scanTimeoutMs;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public boolean getScanBeforeConnect() {
        return scanBeforeConnect;
    }

    public boolean isShowNotificationIconOnConnected() {
        return showNotificationIconOnConnected;
    }

    /**
     * Builds a new instance on each call, so a caller never shares defaults with another.
     */
    public static OtaCommandSettings getDefault() {
        return new OtaCommandSettings();
    }

    public String getLogString() {
        return "OtaCommandSettings: "
                + ("requestVehicleData = " + requestVehicleData)
                + (", scanTimeoutMs = " + scanTimeoutMs)
                + (", connectTimeoutMs = " + connectTimeoutMs)
                + (", showNotificationIconOnConnected = " + showNotificationIconOnConnected)
                + (", scanBeforeConnect = " + scanBeforeConnect)
                + ", isDisconnectOnConnectionTimeout = " + disconnectOnConnectionTimeout;
    }

    public boolean isDisconnectOnConnectionTimeout() {
        return disconnectOnConnectionTimeout;
    }
}
