package com.renrivo.labs.mokoplug;

import android.bluetooth.BluetoothGattCharacteristic;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleSettings;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.mokoplug.MokoPlugState.MokoplugData;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Module for the smart plug. GATT: one service with a write and a notify characteristic; the advertisement carries
 * manufacturer data (id MANUFACTURER_ID) [switch state, overload state]. Every action that talks to the plug writes
 * one frame [command, int32 value (big endian), -1 = read] and is done when the plug notified its reply
 * [command, payload]:
 * <ul>
 * <li>action 100 switch (1 on, 0 off, -1 read): CMD_SWITCH, reply [state]</li>
 * <li>action 103 switch state after boot (0 off, 1 on, 2 last state): CMD_POWER_ON_STATE, reply [state]</li>
 * <li>action 200 electricity: CMD_ELECTRICITY, reply [voltage 0.1 V (int16), current mA (int16), power 0.1 W (int16), overload]</li>
 * <li>action 203 read countdown / 301 set countdown (seconds, 0 stops it): CMD_COUNTDOWN_READ / CMD_COUNTDOWN_SET,
 * reply [active, seconds set (int32), seconds remaining (int32)]</li>
 * </ul>
 * Actions 0 (search), 1 (connect) and 2 (disconnect) send nothing: the library scans, connects and disconnects.
 */
public class MokoPlugModule extends DeviceControlModule {
    public static final UUID serviceUuid = UUID.fromString("4d4f4b4f-0000-4000-8000-000000000000");
    public static final UUID writeCharacteristic = UUID.fromString("4d4f4b4f-0001-4000-8000-000000000000");
    public static final UUID notifyCharacteristic = UUID.fromString("4d4f4b4f-0002-4000-8000-000000000000");
    public static final int MANUFACTURER_ID = 0xFFFF;
    public static final byte CMD_SWITCH = 1, CMD_POWER_ON_STATE = 2, CMD_ELECTRICITY = 3, CMD_COUNTDOWN_READ = 4, CMD_COUNTDOWN_SET = 5;

    public MokoPlugModule(DeviceControlApp app, ModuleSettings settings, DeviceCommandSettings defaultCommandSettings) {
        super(ModuleType.MokoPlug, app, settings, defaultCommandSettings);
    }

    /** The plug's command for an action type, -1 for one that sends nothing. */
    private static int command(int actionType) {
        switch (actionType) {
            case 100: return CMD_SWITCH;
            case 103: return CMD_POWER_ON_STATE;
            case 200: return CMD_ELECTRICITY;
            case 203: return CMD_COUNTDOWN_READ;
            case 301: return CMD_COUNTDOWN_SET;
            default: return -1;
        }
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        return Arrays.asList(100, 103, 301);
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        return actionType >= 0 && actionType <= 2 || command(actionType) > 0;
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        return new MokoplugData();
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle deviceCommandBundle, boolean commandsRemaining) {
    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException exception) {
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action) {
        int command = command(action.getType());
        return command < 0 ? Collections.emptyList() : Collections.singletonList(command);
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress progress) {
        super.onConnectionStateChanged(progress);
        if (progress.getProgressType() == ProgressType.ON_CONNECTED) onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
    }

    @Override
    public void executeCurrentAction(DeviceAction action) throws DeviceException {
        int command = action.getCurrentBleCommandId(this);
        if (command < 0) {
            currentCmdBundle.switchToNextAction();
            return;
        }
        int value = action.getValue() != null ? action.getValue() : -1;
        action.resetFinished();
        int timeoutMs = currentCmdBundle.getCommand().getSettings().getActionTimeoutMs();
        currentCmdBundle.activateResponseHandler(timeoutMs);
        bleHandler.executeAction(1, currentCmdBundle.getBleDevice(), writeCharacteristic, ByteBuffer.allocate(5).put((byte) command).putInt(value).array(),
                timeoutMs, (actionType, gatt, characteristic, status) -> {
                    currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                    action.setActionExecuteCallbackReceived(true);
                    nextIfFinished(action);
                });
    }

    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        DeviceAction action = currentCmdBundle.getCommand().getCurrentAction();
        if (action == null || !currentCmdBundle.isResponseHandlerActivated() || data.length == 0 || data[0] != action.getCurrentBleCommandId(this)) return;
        try {
            if (currentCmdBundle.getDevice().getData().update(data)) onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
        } catch (BufferUnderflowException e) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "reply too short", e));
            return;
        }
        action.setActionResponseReceived(true, false);
        nextIfFinished(action);
    }

    @Override
    public boolean resetDataAfterDeviceDisconnected() {
        return false;
    }

    @Override
    public void onAddedScanResult(Device device) {
    }

    @Override
    public boolean verifyDeviceFound(BleDevice device) {
        return true;
    }

    @Override
    protected void onCommandFinished(DeviceCommand command, DeviceProgress progress, DeviceException exception) {
    }

    @Override
    public void startBleScan(DeviceCommand command) {
        bleHandler.startScan(command.getSettings(), serviceUuid, true, Collections.singletonList(notifyCharacteristic));
    }
}
