package com.renrivo.labs.deviceControlLibrary.DeviceBle;

public enum DeviceConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CONNECTION_READY
}
