package com.renrivo.labs.deviceControlLibrary;

/** The device kinds the library drives; each has one DeviceControlModule. */
public enum ModuleType {
    PsLock,
    ZimoScooter,
    Omni,
    MokoPlug,
    ViansLock
}
