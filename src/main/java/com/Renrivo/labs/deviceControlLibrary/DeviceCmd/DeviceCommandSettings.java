package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;

/** Timeouts, pauses and scan options of one command. */
public class DeviceCommandSettings {
    private int authenticateTimeoutMs;
    private int scanTimeoutMs;
    private int connectTimeoutMs;
    private int actionTimeoutMs;
    private int actionPauseMs;
    private BleScanMode scanMode;
    private BleMatchMode matchMode;
    private int maxCommandQueueSize;
    private boolean forceAuthentificationRequest;

    public DeviceCommandSettings(int authenticateTimeoutMs, int scanTimeoutMs, int connectTimeoutMs, int actionTimeoutMs, int actionPauseMs,
                                 BleScanMode scanMode, BleMatchMode matchMode, int maxCommandQueueSize, boolean forceAuthentificationRequest) {
        this.authenticateTimeoutMs = authenticateTimeoutMs;
        this.scanTimeoutMs = scanTimeoutMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.actionTimeoutMs = actionTimeoutMs;
        this.actionPauseMs = actionPauseMs;
        this.scanMode = scanMode;
        this.matchMode = matchMode;
        this.maxCommandQueueSize = maxCommandQueueSize;
        this.forceAuthentificationRequest = forceAuthentificationRequest;
    }

    public int getAuthenticateTimeoutMs() { return authenticateTimeoutMs; }
    public void setAuthenticateTimeoutMs(int authenticateTimeoutMs) { this.authenticateTimeoutMs = authenticateTimeoutMs; }
    public int getScanTimeoutMs() { return scanTimeoutMs; }
    public void setScanTimeoutMs(int scanTimeoutMs) { this.scanTimeoutMs = scanTimeoutMs; }
    public int getConnectTimeoutMs() { return connectTimeoutMs; }
    public void setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; }
    public int getActionTimeoutMs() { return actionTimeoutMs; }
    public void setActionTimeoutMs(int actionTimeoutMs) { this.actionTimeoutMs = actionTimeoutMs; }
    public int getActionPauseMs() { return actionPauseMs; }
    public void setActionPauseMs(int actionPauseMs) { this.actionPauseMs = actionPauseMs; }
    public BleScanMode getScanMode() { return scanMode; }
    public void setScanMode(BleScanMode scanMode) { this.scanMode = scanMode; }
    public BleMatchMode getMatchMode() { return matchMode; }
    public void setMatchMode(BleMatchMode matchMode) { this.matchMode = matchMode; }
    public int getMaxCommandQueueSize() { return maxCommandQueueSize; }
    public void setMaxCommandQueueSize(int maxCommandQueueSize) { this.maxCommandQueueSize = maxCommandQueueSize; }
    public boolean isForceAuthentificationRequest() { return forceAuthentificationRequest; }
    public void setForceAuthentificationRequest(boolean forceAuthentificationRequest) { this.forceAuthentificationRequest = forceAuthentificationRequest; }
}
