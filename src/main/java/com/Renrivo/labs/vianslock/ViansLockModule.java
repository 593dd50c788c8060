package com.renrivo.labs.vianslock;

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
import com.renrivo.labs.vianslock.VendorProtocol.Cryptography.ViansLockDecryption;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELKeyBean;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELReceiveBean;
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Module for assembling the lock. GATT: one service with a write and a notify characteristic; the advertisement
 * carries manufacturer data (id MANUFACTURER_ID) [pairing mode]. Each action writes one text frame, prefix + value,
 * and waits for the lock's text reply: "SUCC", or a FAIL marker that ViansLockDecryption turns into the lock's error
 * code (the command ends with it).
 * <ul>
 * <li>300 "PWD" + the lock's password (logs in)</li>
 * <li>302 "KEY" + the new unlock key (6 characters)</li>
 * <li>303 "AUTH" + the auth key (24 characters; the lock names it as the key's granter)</li>
 * <li>304 "PIER" + value: assembles the lock; the reply is its key data, "&lt;data&gt;SUCC&lt;identifier&gt;", read by
 * ViansLockDecryption.resolveOpenDoorOrPierData with the auth key as the user's uid</li>
 * </ul>
 * An assembly is no booking: the booked time is not checked.
 */
public class ViansLockModule extends DeviceControlModule {
    public static final UUID serviceUuid = UUID.fromString("5649414e-0000-4000-8000-000000000000");
    public static final UUID writeCharacteristic = UUID.fromString("5649414e-0001-4000-8000-000000000000");
    public static final UUID notifyCharacteristic = UUID.fromString("5649414e-0002-4000-8000-000000000000");
    public static final int MANUFACTURER_ID = 0xFFFF;
    private static final String SUCCESS = "SUCC";

    public ViansLockModule(DeviceControlApp app, ModuleSettings settings, DeviceCommandSettings defaultCommandSettings) {
        super(ModuleType.ViansLock, app, settings, defaultCommandSettings);
    }

    /** The frame prefix of an action type, null for an unknown one. */
    private static String prefix(int actionType) {
        switch (actionType) {
            case 300: return "PWD";
            case 302: return "KEY";
            case 303: return "AUTH";
            case 304: return "PIER";
            default: return null;
        }
    }

    @Override
    protected boolean isBookingTimeChecked() {
        return false;
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        return Collections.emptyList();
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        return prefix(actionType) != null;
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        return new ViansLockData();
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle deviceCommandBundle, boolean commandsRemaining) {
    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException exception) {
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action) {
        return Collections.singletonList(action.getType());
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress progress) {
        super.onConnectionStateChanged(progress);
        if (progress.getProgressType() == ProgressType.ON_CONNECTED) onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
    }

    @Override
    public void executeCurrentAction(DeviceAction action) throws DeviceException {
        String value = action.getStringValue() != null ? action.getStringValue() : String.valueOf(action.getValue());
        action.resetFinished();
        int timeoutMs = currentCmdBundle.getCommand().getSettings().getActionTimeoutMs();
        currentCmdBundle.activateResponseHandler(timeoutMs);
        bleHandler.executeAction(1, currentCmdBundle.getBleDevice(), writeCharacteristic, (prefix(action.getType()) + value).getBytes(StandardCharsets.UTF_8),
                timeoutMs, (actionType, gatt, characteristic, status) -> {
                    currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
                    action.setActionExecuteCallbackReceived(true);
                    nextIfFinished(action);
                });
    }

    @Override
    public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] data) {
        DeviceCommand command = currentCmdBundle.getCommand();
        DeviceAction action = command.getCurrentAction();
        if (action == null || !currentCmdBundle.isResponseHandlerActivated()) return;
        String reply = new String(data, StandardCharsets.UTF_8);
        boolean ok = reply.equals(SUCCESS);
        if (action.getType() == 304) {
            int authAction = command.getActionIndex(303);
            NELKeyBean keyData = ViansLockDecryption.resolveOpenDoorOrPierData(reply, true, authAction < 0 ? null : command.getActions()[authAction].getStringValue());
            ok = keyData != null;
            if (ok && currentCmdBundle.getDevice().getData().update(keyData)) onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
        }
        if (!ok) {
            NELReceiveBean error = ViansLockDecryption.getErrorCodeByResultStr(reply);
            currentCmdBundle.finishProgress(error == null ? new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unexpected reply: " + reply)
                    : new DeviceException(error.getErrorCode() == 6002 ? ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED : ProgressErrorType.UNAUTHORIZED,
                    error.getErrorCode() + " " + error.getErrorMessage()));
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
