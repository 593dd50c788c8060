package com.renrivo.labs.deviceControlLibrary;

import android.content.Context;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.mokoplug.MokoPlugModule;
import com.renrivo.labs.pslocklibrary.PsLockAppSettings;
import com.renrivo.labs.pslocklibrary.PsLockModule;
import com.renrivo.labs.vianslock.ViansLockModule;
import com.renrivo.labs.zimoscooterlibrary.ZimoScooterAppSettings;
import com.renrivo.labs.zimoscooterlibrary.ZimoScooterModule;

import java.util.EnumMap;
import java.util.Map;

/** Entry of the device library: holds one module per device kind and hands each command to its module. */
public class DeviceControlApp {
    private final Context context;
    private final Map<ModuleType, DeviceControlModule> modules = new EnumMap<>(ModuleType.class);

    public DeviceControlApp(Context context) {
        this.context = context.getApplicationContext();
        DeviceCommandSettings defaults = new DeviceCommandSettings(15000, 10000, 10000, 15000, 5, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 5, false);
        register(PsLockModule.getInstance(this, new PsLockAppSettings(), defaults));
        register(ZimoScooterModule.getInstance(this, new ZimoScooterAppSettings(), defaults));
        register(new MokoPlugModule(this, new ModuleSettings(), defaults));
        register(new ViansLockModule(this, new ModuleSettings(), defaults));
    }

    private void register(DeviceControlModule module) {
        modules.put(module.getModuleType(), module);
    }

    public Context getContext() {
        return context;
    }

    /** The module of this device kind; null for a kind this library has no module for. */
    public DeviceControlModule getModule(ModuleType moduleType) {
        return modules.get(moduleType);
    }

    /** Runs the command on its module (after the ones already waiting); every step reaches the listener. */
    public void executeCommand(DeviceCommand command, ProgressListener listener) {
        DeviceControlModule module = getModule(command.getModuleType());
        if (module == null) {
            listener.onProgress(new DeviceProgress(ProgressType.ON_COMMAND_ERROR, command.getModuleType(), null, null,
                    new DeviceException(ProgressErrorType.INVALID_PARAMETER, "no module for " + command.getModuleType())));
            return;
        }
        module.enqueue(command, listener);
    }
}
