package com.renrivo.labs.deviceControlLibrary;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;

import java.util.ArrayList;
import java.util.List;

/** One step of a running command as the listener gets it. */
public class DeviceProgress {
    private final ProgressType progressType;
    private final ModuleType moduleType;
    private final Device device;
    private final List<Device> scanResult;
    private final DeviceException deviceException;

    public DeviceProgress(ProgressType progressType, ModuleType moduleType, Device device, List<Device> scanResult, DeviceException deviceException) {
        this.progressType = progressType;
        this.moduleType = moduleType;
        this.device = device;
        this.scanResult = scanResult != null ? new ArrayList<>(scanResult) : new ArrayList<>();
        this.deviceException = deviceException;
    }

    public ProgressType getProgressType() { return progressType; }
    public ModuleType getModuleType() { return moduleType; }
    public Device getDevice() { return device; }
    public List<Device> getScanResult() { return scanResult; }
    public DeviceException getDeviceException() { return deviceException; }
}
