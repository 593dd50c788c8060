/*
 * Plugs the PsLock device type into the shared device-control framework by overriding the base
 * module's hooks. The base class holds a command bundle, currentCmdBundle, which carries the
 * current command, its device and its BLE link. executeCurrentAction turns the current action into
 * a BLE write. If a reply is expected, it arms a response timeout, then sends the write through
 * bleHandler. Two events can close an action: the write callback and a matching notification
 * parsed in onCharacteristicChanged; once the action reports itself completely finished, the
 * bundle moves to the next action. Errors in either path end the command through finishProgress.
 */
package com.renrivo.labs.pslocklibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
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
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockBleCommand;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockBleWriteCommand;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockCmdConfig;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockNotifiedData;
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PsLockModule extends DeviceControlModule {
    private static final String TAG = BaseUtil.createTag(PsLockModule.class);
    /**
     * The single shared instance, built lazily by getInstance; it stays null until the first call.
     */
    private static PsLockModule psLockModule = null;

    public PsLockModule(DeviceControlApp mApp, PsLockAppSettings appSettings, DeviceCommandSettings deviceCommandSettings) {
        super(ModuleType.PsLock, mApp, appSettings, deviceCommandSettings);
        // Gson adapter registration sits in the constructor, so it runs on every construction,
        // including direct calls to the public constructor that bypass getInstance.
        PsLockUtil.registerGsonTypeAdapters();
        LogUtil.Companion.d(TAG, "PsLockModule initialized");
    }

    /**
     * The arguments are only used on the first call; later calls ignore them and return the cached
     * module. synchronized stops two threads from both seeing null and building two modules.
     */
    public static synchronized PsLockModule getInstance(DeviceControlApp mApp, PsLockAppSettings appSettings, DeviceCommandSettings deviceCommandSettings) {
        if (psLockModule == null)
            psLockModule = new PsLockModule(mApp, appSettings, deviceCommandSettings);
        return psLockModule;
    }


    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void onConnectionStateChanged(DeviceProgress deviceProgress) {
        // The base handling runs first. Only CONNECTED adds work here, reporting
        // ON_CONNECTION_READY for the bundle's BLE device; every other state falls through with
        // nothing more.
        super.onConnectionStateChanged(deviceProgress);
        switch (deviceProgress.getDevice().getConnectionState()) {
            case CONNECTED:
                onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.getBleDevice());
                break;
        }
    }

    @Override
    public List<Integer> getDefaultOnlineAuthorizationActions() {
        // Action type numbers granted by default for online authorization, with 301 being the
        // admin mode action that executeCurrentAction checks for. A new list is built on each
        // call, so callers may change it freely.
        return new ArrayList<Integer>(Arrays.asList(
                301,
                305,
                302,
                303,
                304
        ));
    }

    @Override
    public boolean isSupportedActionType(Integer actionType) {
        return new PsLockActionType(actionType).isSupported();
    }

    @Override
    public DeviceData getEmptyDeviceData() {
        return new PsLockData();
    }

    @Override
    public void onExecuteNextCommand(DeviceCommandBundle deviceCommandBundle, boolean commandsRemaining) {
        //reset previous received deviceData
        currentCmdBundle.getDevice().resetData();
    }

    @Override
    public void onProgressChanged(ProgressType progressType, DeviceException exception) {
        switch (progressType) {
            case ON_DEVICE_FOUND:
                // A multiple-device search has no single target, so scan-record fields are only
                // copied into the device data when one device is being looked for.
                if (!currentCmdBundle.getCommand().isMultipleDeviceSearch()) {
                    Device device = currentCmdBundle.getDevice();
                    device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), device.getMac());
                }
                break;
        }
    }

    @Override
    public List<Integer> getNecessaryBleCommandIds(DeviceAction action) {
        return  new PsLockActionType(action.getType()).getNecessaryBleCommandIds(action, 0);
    }

    @Override
    public void onCharacteristicChanged(BleDevice gatt, BluetoothGattCharacteristic characteristic, byte[] readData) {
        try {

            // The UUID goes through its string form to build the ParcelUuid that
            // PsLockNotifiedData is created from.
            ParcelUuid parcelUuidCharacteristic = ParcelUuid.fromString(characteristic.getUuid().toString());
            PsLockNotifiedData psLockNotifiedData = new PsLockNotifiedData(parcelUuidCharacteristic, readData);

            LogUtil.Companion.v(TAG, "onCharacteristicChanged", LogUtil.Companion.createLogData("(hex): "+BaseUtil.byteArrayToHex(readData)+", str: " + BaseUtil.toString(readData, 0, readData.length)));

            // Every non-empty notification updates the device data first, whether or not an action
            // is waiting for it; empty payloads skip the update but still go through the action
            // matching below.
            PsLockData psLockData = (PsLockData) currentCmdBundle.getDevice().getData();
            if (psLockNotifiedData.getData().length > 0) {
                if (psLockData.update(psLockNotifiedData)) {
                    super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
                }
            }
            DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
            if(currentAction != null) {
                // A notification may only complete an action when executeCurrentAction armed the
                // response handler; otherwise it only serves the data update above.
                if (currentCmdBundle.isResponseHandlerActivated()) {
                    PsLockActionType actionType = new PsLockActionType(currentAction.getType());
                    // Read actions are not completed here; their notification has already updated
                    // the data, so the method just returns.
                    if(actionType.isReadAction(currentAction)) {
                        LogUtil.Companion.v(TAG, "onCharacteristicChanged, current action is not a write action -> break");
                        return;
                    }
                    if(psLockNotifiedData.getCmdConfig() == null) {
                        LogUtil.Companion.v(TAG, "onCharacteristicChanged, no cmdConfig found from read data", LogUtil.Companion.createLogData("readUuid: " + psLockNotifiedData.getCharacteristicUuid()));
                        return;
                    }
                    // The notification's command id must fit the current action; if not, it is
                    // logged and ignored and the action keeps waiting.
                    if (actionType.notifiedDataFitsToOriginalCmd(currentAction, psLockNotifiedData.getCmdConfig().getCmdId())) {
                        // isExpectedResponseReceived gives a three-way code: 1 means the reply is
                        // not one the action waits for and is ignored, 2 means the reply came but
                        // the value could not be set, any other value counts as a normal expected
                        // reply.
                        int expectedResponseReceived = actionType.isExpectedResponseReceived(currentAction, psLockNotifiedData.getStateNotifyData());
                        if (expectedResponseReceived == 1) {
                            LogUtil.Companion.v(TAG, "onCharacteristicChanged, response received but has response was not expected");
                            return;
                        } else {
                            boolean valueCouldNotBeSet = expectedResponseReceived == 2;
                            if (valueCouldNotBeSet) {
                                LogUtil.Companion.w(TAG, "onCharacteristicChanged, value could not be set", LogUtil.Companion.createLogData(("actionType: " + actionType.getNumVal() + ", received data: " + BaseUtil.byteArrayToHex(readData))));
                            }

                            // Even when the value could not be set, the expected values are
                            // written into the data and the action is marked as answered, with the
                            // failure flag passed along.
                            boolean updated = psLockData.setExpectedResponseValues(currentCmdBundle.getDevice(), currentAction);
                            if (updated) {
                                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
                            }

                            currentAction.setActionResponseReceived(true, valueCouldNotBeSet);

                            // Both this path and the write callback mark their part on the action
                            // and then check isCompletelyFinished, so whichever of the two
                            // completes it switches the bundle to the next action.
                            if (currentAction.isCompletelyFinished()) {
                                LogUtil.Companion.v(TAG, "onCharacteristicChanged, expected response received, action isCompletelyFinished, switch to next action");
                                currentCmdBundle.switchToNextAction();
                            } else {
                                LogUtil.Companion.v(TAG, "onCharacteristicChanged, expected response received, but action not completely finished yet");
                            }
                        }
                    } else {
                        LogUtil.Companion.v(TAG, "onCharacteristicChanged, notified data not fits to currentActionType", LogUtil.Companion.createLogData(currentAction.getType() + ", readUuid: " + psLockNotifiedData.getCharacteristicUuid()));
                    }
                }else {
                    LogUtil.Companion.v(TAG, "response handler not activated");
                }
            }else {
                LogUtil.Companion.v(TAG, "onCharacteristicChanged, no current action");
            }
        }
        catch (DeviceException e) {
            currentCmdBundle.finishProgress(e);
        }
        catch (Exception e) {
            currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
        }
    }

    @Override
    public boolean resetDataAfterDeviceDisconnected() {
        return true;
    }

    @Override
    public void onAddedScanResult(Device device) {

    }

    @Override
    public boolean verifyDeviceFound(BleDevice device) {
        // Every device the scan reports is accepted, with no check beyond the service UUID the
        // scan was started with.
        return true;
    }

    @Override
    protected void onCommandFinished(DeviceCommand command, DeviceProgress devProgress, DeviceException finishException) {

    }

    @Override
    public void startBleScan(DeviceCommand command) {
        bleHandler.startScan(command.getSettings(), PsLockUtil.serviceUuidDevice, true, PsLockCmdConfig.getInterestedNotifyCharacteristicUuids());
    }

    @Override
    public void executeCurrentAction(final DeviceAction currentAction) throws DeviceException {
        final DeviceCommand command = currentCmdBundle.getCommand();
        final PsLockActionType actionType = new PsLockActionType(currentAction.getType());

        // Admin-mode actions need action 301 earlier in the same command: a missing 301 throws,
        // and so does a current index not strictly after it. Example: with actions [301, X], X at
        // index 1 passes since 1 > 0; with [X, 301], X at index 0 throws because 0 <= 1.
        if(actionType.isAdminModeRequired()) {
            // 301 is the admin mode action
            int adminModeActionIndex = command.getActionIndex(301);
            if(adminModeActionIndex < 0) {
                throw new DeviceException(ProgressErrorType.REQUIRED_ACTION_MISSING, "for actionType "+actionType.getNumVal()+", adminMode must be enabled.");
            }
            else if(command.getCurrentActionIndex() <= adminModeActionIndex) {
                throw new DeviceException(ProgressErrorType.REQUIRED_ACTION_MISSING, "adminMode must be enabled BEFORE executing the actionType "+actionType.getNumVal()+".");
            }
        }

        // A negative BLE command id is treated as nothing left to send, so the bundle moves on.
        int currentBleCommandId = currentAction.getCurrentBleCommandId(this);
        if(currentBleCommandId < 0) {
            currentCmdBundle.switchToNextAction();
            return;
        }else if(currentAction.isCompletelyFinished() && !currentAction.isTryAgain() && currentAction.getType().intValue() != 301) {
            currentCmdBundle.switchToNextAction();
            return;
        }

        // A missing write command for this id also skips to the next action; otherwise the
        // finished flags are reset before sending so flags left from an earlier run cannot
        // complete the action early.
        final PsLockBleWriteCommand psLockBleWriteCommand = PsLockBleWriteCommand.getWriteCommand(currentAction, actionType, currentBleCommandId);
        if(psLockBleWriteCommand == null) {
            currentCmdBundle.switchToNextAction();
            return;
        }else {
            currentAction.resetFinished();

            // With a reply expected, the response handler is armed with the command's action
            // timeout so onCharacteristicChanged may complete the action. Without one, the
            // response part is marked received up front so the write callback alone can finish it.
            if(actionType.responseExpected(currentAction, currentBleCommandId)) {
                final int actionTimeoutMs = command.getSettings().getActionTimeoutMs();
                currentCmdBundle.activateResponseHandler(actionTimeoutMs);
            }else {
                currentAction.setActionResponseReceived(true, false);
            }
        }

        // The 1 is passed through to bleHandler as the action type; inside the callback,
        // actionType is the callback's own int parameter, shadowing the outer PsLockActionType.
        executeAction(1,  currentCmdBundle.getBleDevice(), psLockBleWriteCommand, new CharacteristicActionCallback() {
            @Override
            public void onCharacteristicAction(int actionType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                try {
                    if(currentAction.getCurrentBleCommandIndex() == 0)
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null); //only report the first ble command of an action as sent

                    currentAction.setActionExecuteCallbackReceived(true);
                    if (currentAction.isCompletelyFinished()) {
                        LogUtil.Companion.v(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action");
                        currentCmdBundle.switchToNextAction();
                    } else {
                        LogUtil.Companion.v(TAG, "onCharacteristicAction received, but action not completely finished yet");
                    }
                } catch (DeviceException e) {
                    currentCmdBundle.finishProgress(e);
                } catch (Exception e) {
                    currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
                }
            }
        });
    }

    @Override
    public void onRetryAction(final DeviceAction timeoutAction) throws DeviceException {
        // A retry restarts the whole command from its first action rather than repeating only the
        // timed-out one, so an admin mode action 301 placed first is sent again before the retried
        // action.
        DeviceCommand command = currentCmdBundle.getCommand();
        command.setFirstAction();
        currentCmdBundle.executeCurrentAction();
    }


    /**
     * Takes the characteristic UUID and payload from the BLE command and the action timeout from
     * the current command's settings; executeCurrentAction discards the boolean result.
     */
    private boolean executeAction(final int actionType, BleDevice bleDevice, PsLockBleCommand psLockBleCommand, final CharacteristicActionCallback characteristicCallback) throws DeviceException {
        return bleHandler.executeAction(actionType, bleDevice, psLockBleCommand.getCharacteristicUuid(), psLockBleCommand.getData(), currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), characteristicCallback);
    }

    public static int getVersionCode() {
        return 55;
    }

    public static String getVersionName() {
        // Splits the code into decimal digits: 55 gives 55/100 = 0, (55/10)%10 = 5 and 55%10 = 5,
        // so "0.5.5"; a code of 123 would give "1.2.3".
        return getVersionCode() / 100 + "." + (getVersionCode() / 10)%10 + "." + getVersionCode() % 10;
    }
}
