/*
 * Drives a scooter over BLE through the shared device-control module, with one instance created by
 * getInstance. On connect it writes a token request, and it reports the connection ready only
 * after both the write callback and the token notification have arrived, in either order. Each
 * queued action is turned into encrypted write commands on the write characteristic. Notifications
 * are parsed, merged into the device's ScooterData and matched to the current action, which
 * advances only once its write callback and expected response are both recorded. The current
 * command bundle holds the state that every callback reads and updates.
 */
package com.renrivo.labs.zimoscooterlibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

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
import com.renrivo.labs.zimoscooterlibrary.Data.CommunicationInterval;
import com.renrivo.labs.zimoscooterlibrary.Data.RideSet;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.ScooterActionType;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleReadCommand;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleWriteCommand;
import com.renrivo.labs.zimoscooterlibrary.ScooterState.ScooterData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>Device control module for Zimo scooters.</p>
 * <p>Handles the BLE communication with the scooter and the execution of its actions.</p>
 */
public class ZimoScooterModule extends DeviceControlModule{
	/** TAG for log messages. */
	private static final String TAG = BaseUtil.createTag(ZimoScooterModule.class);

	/** SINGLETON */
	private static ZimoScooterModule zimoScooterApp = null;



	/**
	 * Constructor set on private for singleton.
	 * @param zimoScooterAppSettings settings for the app.
	 * @param defaultCommandSettings default settings for commands.
	 */
	private ZimoScooterModule(DeviceControlApp app, ZimoScooterAppSettings zimoScooterAppSettings, DeviceCommandSettings defaultCommandSettings){
		super(ModuleType.ZimoScooter, app, zimoScooterAppSettings, defaultCommandSettings);

        //prepare JSON parser and builder
        ScooterUtil.registerGsonTypeAdapters();
		LogUtil.Companion.d(TAG, "ZimoScooterModule initialized");
	}

    /**
     * If there is no existing instance, a new instance is created, otherwise the existing instance is returned.
     */
    public static synchronized ZimoScooterModule getInstance(DeviceControlApp app, ZimoScooterAppSettings zimoScooterAppSettings, DeviceCommandSettings defaultCommandSettings){
        // The method is synchronized, so the null check and the creation happen together. Later
        // calls ignore their arguments and return the first instance, even if they pass different
        // settings.
        if (zimoScooterApp == null){
            zimoScooterApp = new ZimoScooterModule(app, zimoScooterAppSettings, defaultCommandSettings);
        }
        return zimoScooterApp;
    }

	/**
	 * Shuts down the module.
	 */
	@Override
	public void destroy()
	{
		super.destroy();
	}

	/**
	 * Handles connection state changes; on connect a connection token is requested from the scooter.
	 * @param progress defines the current ble state.
	 */
	@Override
	public void onConnectionStateChanged(DeviceProgress progress) {
		switch (progress.getProgressType()) {
			case ON_CONNECTED: {
				try {
					// Arms the response timeout with the command's action timeout before the token
					// request is written. onCharacteristicChanged clears it when the token reply
					// arrives.
					currentCmdBundle.activateResponseHandler(currentCmdBundle.getCommand().getSettings().getActionTimeoutMs());
					// Clears both completion flags of the auth action, so flags left from an
					// earlier connection cannot mark this handshake as done.
					currentCmdBundle.getDefaultAuthAction().resetFinished();
					sendData(currentCmdBundle.getBleDevice(), ScooterBleWriteCommand.getAquireTokenCommand(), new CharacteristicActionCallback() {

						@Override
						public void onCharacteristicAction(int actionType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
							try {
								// The write callback and the token notification may come in either
								// order. Whichever arrives second finds isCompletelyFinished true
								// and reports ON_CONNECTION_READY, here wrapping the callback's
								// gatt in a BleDevice.
								currentCmdBundle.getDefaultAuthAction().setActionExecuteCallbackReceived(true);
								if (currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
									onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, new BleDevice(gatt));
								} else
									LogUtil.Companion.d(TAG, "ZimoScooter, write aquireToken OK, onCharacteristicAction() received, status: " + status + ", but token not received yet.");
							} catch (Exception e) {
								// This runs in a BLE callback where an exception cannot reach the
								// caller, so it ends the command's progress instead.
								currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
							}
						}
					});
				} catch (DeviceException e) {
					currentCmdBundle.finishProgress(e);
				} catch (Exception e) {
					currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
				}
				break;
			}
			case ON_DISCONNECTED: {
				// The connection token is held statically for building write commands. Clearing it
				// here means the next connection must acquire a new one.
				ScooterBleWriteCommand.resetConnectionToken();
				break;
			}
		}
		// Base handling runs for every progress type, and for ON_CONNECTED only after the token
		// request has been handed to sendData.
		super.onConnectionStateChanged(progress);
	}

	@Override
	public List<Integer> getDefaultOnlineAuthorizationActions() {
		Integer[] authActions = {117,
				109,
				110,
				111,
				112,
				113,
				114,
				119,
				120,
				115,
				116,
				117,
				118,
				301,
				302,
				303,
				304};
		// Builds a new ArrayList from the ids on each call, so a caller may add or remove entries
		// without changing what later calls return.
		return new ArrayList<Integer>(Arrays.asList(authActions));
	}

	/**
	 * @return true if the given action type is supported by the scooter.
	 */
	@Override
	public boolean isSupportedActionType(Integer actionTypeId) {
		// Whether an id is supported is decided entirely by the ScooterActionType built from it.
		ScooterActionType actionType = new ScooterActionType(actionTypeId);
		return actionType.isSupported();
	}

	/**
	 * Returns empty device data for the scooter type.
	 * @return new instance of type {@link ScooterData}.
	 */
	@Override
	public DeviceData getEmptyDeviceData() {
		ScooterData data = new ScooterData();
		return data;
	}

	@Override
	public void onExecuteNextCommand(DeviceCommandBundle bundle, boolean commandsRemaining){
		if (commandsRemaining){
			// The cast relies on the device data being a ScooterData, which is what
			// getEmptyDeviceData creates.
			ScooterData data = (ScooterData) currentCmdBundle.getDevice().getData();
			// With commandsRemaining set, the ride set and communication interval carry over into fresh
			// data and everything else is cleared. Otherwise the device's own reset is used.
			currentCmdBundle.getDevice().setData(new ScooterData(data.getRideSet(), data.getComInterval()));
		}
		else
			currentCmdBundle.getDevice().resetData();
	}

	/**
	 * Delivers progress results, should be overwritten for e.g. closing GATT after command execution.
	 */
	@Override
	public void onProgressChanged(ProgressType progressType, DeviceException deviceException) {
		switch (progressType) {
			case ON_PROGRESS_FINISHED: {
			}
		}
	}

	@Override
	public boolean resetDataAfterDeviceDisconnected(){
		return true;
	}

	@Override
	public List<Integer> getNecessaryBleCommandIds(DeviceAction action){
		ScooterActionType actionType = new ScooterActionType(action.getType());
		return actionType.getNecessaryBleCommandIds(action, 0);
	}

	/**
	 * Handles incoming BlueTooth messages.
	 * @param bleGattCharacteristic characteristic which received new data.
	 * @param rawData received encrypted data.
	 */
	@Override
	public void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic bleGattCharacteristic, byte[] rawData) {
		try {
			// Parsing the raw bytes yields the command id, length and payload used below. A parse
			// failure ends up in the catch blocks and finishes the progress.
			ScooterBleReadCommand readCommand = new ScooterBleReadCommand(rawData);
			//the token response is not logged, it contains the connection token
			if (!readCommand.isAquireToken()) {
				LogUtil.Companion.d(TAG, "read decrypted", LogUtil.Companion.createLogData("(hex): " + BaseUtil.byteArrayToHex(readCommand.getDecryptedPackage())));
			}
			if (readCommand.isAquireToken()) {
				// The timeout armed in onConnectionStateChanged is cleared first, so it cannot
				// fire after the token has arrived.
				currentCmdBundle.clearResponseTimeout();
				// Stores the token that later write commands are built with.
				ScooterBleWriteCommand.setConnectionToken(readCommand.getData());
				currentCmdBundle.getDefaultAuthAction().setActionResponseReceived(true, false);
				// Mirrors the write callback: the connection becomes ready only when this token
				// notification and the write callback have both been recorded.
				if (currentCmdBundle.getDefaultAuthAction().isCompletelyFinished()) {
					onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, bleDevice);
				} else {
					LogUtil.Companion.d(TAG, "ZimoScooter, write aquireToken OK, token received, but onCharacteristicWrite() not received yet.");
				}
			}
			else {
				byte[] data = readCommand.getData();
				// An empty payload skips the data update, but the reply is still matched against
				// the current action below.
				if (data.length > 0) {
					if (readCommand.getCmd() == 1) {
						//update BT name from received data
						currentCmdBundle.getDevice().updateBluetoothName(data);
					}
					// onDataChanged fires only when update reports that the scooter data changed,
					// not on every notification.
					if (currentCmdBundle.getDevice().getData().update(readCommand)) {
						super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null));
					}
				}
				DeviceAction currentAction = currentCmdBundle.getCommand().getCurrentAction();
				if (currentAction != null) {

					ScooterActionType actionType = new ScooterActionType(currentAction.getType());
					// A reply whose command id does not fit the current action is ignored and does
					// not advance anything.
					if (actionType.fits(currentAction, readCommand.getCmd(), 0)) {
						currentAction.removeCharsFromStringVal(readCommand.getLen());
						// For a server-setting read, a payload ending in a null character marks
						// the value as complete. setLastBleCommandIndex then ends the action's
						// remaining BLE commands instead of reading further parts.
						if (actionType.isServerSettingCommand() && actionType.isReadAction(currentAction) && BaseUtil.lastCharIsNullChar(readCommand.getData())) {
							LogUtil.Companion.d(TAG, "removeRemainingBleCommands", LogUtil.Companion.createLogData("dataRead: " + BaseUtil.getPrettyString(readCommand.getData())));
							currentAction.setLastBleCommandIndex(this);
						}

						currentAction.setActionResponseReceived(true, false);

						// The action advances only if its write callback has also arrived.
						// Otherwise the callback in executeCurrentAction does the switch.
						if (currentAction.isCompletelyFinished()) {
							LogUtil.Companion.d(TAG, "ZimoScooter, response received, action completely finished, switchToNextAction...");
							currentCmdBundle.switchToNextAction();
						} else {
							LogUtil.Companion.d(TAG, "ZimoScooter, response received, but onCharacteristicWrite() not received yet.");
						}
					}
				}
			}
		} catch (DeviceException e) {
			// Any failure while handling a notification ends the current command's progress with
			// that exception.
			currentCmdBundle.finishProgress(e);
		} catch (Exception e){
			currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e));
		}
	}

	@Override
	public void onAddedScanResult(Device result){
	}

	@Override
	public void startBleScan(DeviceCommand cmd) {
		// The scan is limited to devices with the scooter service UUID, passing the read
		// characteristic UUID along.
		List readCharacteristicUuids = Collections.singletonList(ScooterUtil.readCharacteristicDevice);
		bleHandler.startScan(cmd.getSettings(), ScooterUtil.serviceUuidDevice, true, readCharacteristicUuids);
	}

	
	@Override
	public void executeCurrentAction(final DeviceAction currentAction) throws DeviceException {
		final DeviceCommand cmd = currentCmdBundle.getCommand();
		final ScooterActionType actionType = new ScooterActionType(currentAction.getType());
		ScooterData scooterData = (ScooterData) currentCmdBundle.getDevice().getData();
		RideSet rideSet = scooterData.getRideSet();
		CommunicationInterval comInterval = scooterData.getComInterval();

		boolean readAction = actionType.isReadAction(currentAction);

		// A set of ride settings or the communication interval needs values read from the device
		// first. If they are not from the device, a new action of the same type with value -1 is
		// inserted ahead and executed, and the original set action stays queued behind it.
		if (((actionType.isRideSetCommand() && !rideSet.isFromDevice()) || (actionType.isCommunicationInterval() && !comInterval.isFromDevice())) && !actionType.isReadAction(currentAction)){
			//data not read from device yet: read it first, then continue with the set action
			DeviceAction readBeforeSetAction = new DeviceAction(currentAction.getType(), -1);
			cmd.insertBeforeCurrentAction(readBeforeSetAction);
			currentCmdBundle.executeCurrentAction();
			return;
		}else if (actionType.getNumVal() == 304 && !readAction){
			for (int i = 0; i < cmd.getActions().length; i++){
				DeviceAction onOffAction = cmd.getActions()[i];
				ScooterActionType testedActionType = new ScooterActionType(onOffAction.getType());
				if (testedActionType.getNumVal() == 304 && !testedActionType.isReadAction(onOffAction)){
					DeviceAction inBetweenAction = new DeviceAction(100, 1);
					cmd.insertBeforeCurrentAction(inBetweenAction);
					currentCmdBundle.executeCurrentAction();
					return;
				}
				else if (testedActionType.getNumVal() == 100 && !testedActionType.isReadAction(onOffAction)){
					//wait before continuing with the action
					try {
						// Blocks the calling thread for one second before the command is built and
						// sent.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		}

		// A negative id means the action has no BLE command left, so execution moves to the next
		// action.
		final int commandId = currentAction.getCurrentBleCommandId(this);

		if (commandId < 0){
			currentCmdBundle.switchToNextAction();
			return;
		}

		// Clears the completion flags so that only this send's write callback and response can
		// complete the action.
		currentAction.resetFinished();

		ScooterBleWriteCommand customCmd = ScooterBleWriteCommand.getWriteCommand(currentAction, actionType, rideSet, comInterval, commandId);

		//if the necessary data isn't available, the customCmd will be null.
		if (customCmd == null){
			currentCmdBundle.switchToNextAction();
			return;
		}

		// The command is turned into a read request, and its id is recorded. A later action that
		// maps to the same BLE command id within this command is skipped rather than read again.
		if (!actionType.isWriteonlyCommand() && (readAction || actionType.isReadonlyCommand())){
			//each BLE read command is executed only once per command
			if (cmd.bleReadCmdWasAlreadyExecuted(customCmd.getCmd())) {
				currentCmdBundle.switchToNextAction();
				return;
			} else {
				customCmd.transformToReadCommand();
				cmd.addBleReadCommandExecuted(customCmd.getCmd());
			}
		}

		// When no response is expected, the response flag is set now, so the write callback alone
		// completes the action.
		if (actionType.responseExpected(currentAction, commandId)){
			int actionTimeoutMs = cmd.getSettings().getActionTimeoutMs();
			currentCmdBundle.activateResponseHandler(actionTimeoutMs);
		}else{
			//no response expected
			currentAction.setActionResponseReceived(true, false);
		}

		sendData(currentCmdBundle.getBleDevice(), customCmd, new CharacteristicActionCallback() {

			@Override
			public void onCharacteristicAction(int actionType, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
				try {
					// ON_ACTION_SENT is reported once per action, for its first BLE command only.
					if (currentAction.getCurrentBleCommandIndex() == 0){
						currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null);
					}

					// As with the notification path, whichever of the callback and the response
					// comes second switches to the next action.
					currentAction.setActionExecuteCallbackReceived(true);

					if (currentAction.isCompletelyFinished()) {
						LogUtil.Companion.d(TAG, "ZimoScooter, onCharacteristicAction() received, action completely finished, switchToNextAction...");
						currentCmdBundle.switchToNextAction();
					} else {
						LogUtil.Companion.d(TAG, "ZimoScooter, onCharacteristicAction() received, but notify not received yet.");
					}
				} catch (DeviceException e) {
					currentCmdBundle.finishProgress(e);
				} catch (Exception e){
					currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e));
				}
			}
		});
	}

	private boolean sendData(BleDevice bleDevice, ScooterBleWriteCommand customCmd, CharacteristicActionCallback characteristicActionCallback) throws DeviceException {
		// Writes the encrypted package to the write characteristic, using the current command's
		// action timeout, and returns the result of executeAction.
		return bleHandler.executeAction(1, bleDevice,
				ScooterUtil.writeCharacteristicDevice, customCmd.getEncryptedPackage(),
				this.currentCmdBundle.getCommand().getSettings().getActionTimeoutMs(), characteristicActionCallback);
	}

	public static String getVersionName(){
		return "2.4.7";
	}

	public static int getVersionCode(){
		return 247;
	}

	@Override
	protected void onCommandFinished(DeviceCommand command, DeviceProgress progress, DeviceException e) {

	}

	@Override
	public boolean verifyDeviceFound(BleDevice bleDevice) {
		// Every device found by the scan is accepted without further checks.
		return true;
	}

}
