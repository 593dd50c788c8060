package com.renrivo.labs.deviceControlLibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.slitte.util.ServerSetting;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleHandler;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the commands of one device kind, one at a time (others wait in a queue): check the booking (online too, for
 * the module's authorization actions), scan for the
 * device, connect, let the module make the connection ready, execute the actions, disconnect. The subclass knows the
 * device's protocol.
 */
public abstract class DeviceControlModule {
    private static final String TAG = BaseUtil.createTag(DeviceControlModule.class);

    private final ModuleType moduleType;
    protected final DeviceControlApp app;
    private final ModuleSettings settings;
    private final DeviceCommandSettings defaultCommandSettings;
    protected final BleHandler bleHandler;
    protected DeviceCommandBundle currentCmdBundle;
    private final ArrayDeque<DeviceCommandBundle> queue = new ArrayDeque<>();
    private final List<Device> scanResult = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected DeviceControlModule(ModuleType moduleType, DeviceControlApp app, ModuleSettings settings, DeviceCommandSettings defaultCommandSettings) {
        this.moduleType = moduleType;
        this.app = app;
        this.settings = settings;
        this.defaultCommandSettings = defaultCommandSettings;
        this.bleHandler = new BleHandler(app.getContext(), this);
    }

    public ModuleType getModuleType() { return moduleType; }
    public ModuleSettings getSettings() { return settings; }
    public List<Device> getScanResult() { return scanResult; }

    // region the module's protocol

    public abstract List<Integer> getDefaultOnlineAuthorizationActions();
    public abstract boolean isSupportedActionType(Integer actionType);
    public abstract DeviceData getEmptyDeviceData();
    public abstract void onExecuteNextCommand(DeviceCommandBundle deviceCommandBundle, boolean commandsRemaining);
    public abstract void onProgressChanged(ProgressType progressType, DeviceException exception);
    public abstract List<Integer> getNecessaryBleCommandIds(DeviceAction action);
    public abstract void onCharacteristicChanged(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, byte[] data);
    public abstract boolean resetDataAfterDeviceDisconnected();
    public abstract void onAddedScanResult(Device device);
    public abstract boolean verifyDeviceFound(BleDevice device);
    protected abstract void onCommandFinished(DeviceCommand command, DeviceProgress progress, DeviceException exception);
    public abstract void startBleScan(DeviceCommand command);
    public abstract void executeCurrentAction(DeviceAction currentAction) throws DeviceException;

    /** Whether a command needs a booking that is valid now; no for a module whose commands are no bookings. */
    protected boolean isBookingTimeChecked() {
        return true;
    }

    /** An action timed out; by default it is sent again. */
    public void onRetryAction(DeviceAction timeoutAction) throws DeviceException {
        currentCmdBundle.executeCurrentAction();
    }

    /** Reports a connection change; after a disconnect the device data starts empty if the module wants it. */
    public void onConnectionStateChanged(DeviceProgress progress) {
        if (progress.getProgressType() == ProgressType.ON_DISCONNECTED && resetDataAfterDeviceDisconnected()) {
            progress.getDevice().resetData();
        }
        if (currentCmdBundle != null) currentCmdBundle.report(progress);
    }

    /** Goes on with the command's next action once the given one is completely answered; a failure ends the command. */
    protected void nextIfFinished(DeviceAction action) {
        if (!action.isCompletelyFinished()) return;
        try {
            currentCmdBundle.switchToNextAction();
        } catch (DeviceException e) {
            currentCmdBundle.finishProgress(e);
        }
    }

    protected void onDataChanged(DeviceProgress progress) {
        if (currentCmdBundle != null) currentCmdBundle.report(progress);
    }

    /** The module's handshake is done (ON_CONNECTION_READY): the command's actions start. */
    protected void onBleConnectionUpdate(ProgressType progressType, BleDevice bleDevice) {
        DeviceCommandBundle bundle = currentCmdBundle;
        if (bundle == null || bundle.isFinished()) return;
        if (progressType != ProgressType.ON_CONNECTION_READY) {
            bundle.progressCallback(progressType, null);
            return;
        }
        bundle.getDevice().setConnectionState(DeviceConnectionState.CONNECTION_READY);
        bundle.progressCallback(ProgressType.ON_CONNECTION_READY, null);
        onExecuteNextCommand(bundle, !queue.isEmpty());
        bundle.getCommand().setFirstAction();
        try {
            bundle.executeCurrentAction();
        } catch (DeviceException e) {
            bundle.finishProgress(e);
        }
    }

    public void destroy() {
        queue.clear();
        if (currentCmdBundle != null) currentCmdBundle.finishProgress(new DeviceException(ProgressErrorType.CONNECTION_LOST, "module destroyed"));
        bleHandler.stopScan();
        bleHandler.disconnect();
    }

    // endregion

    // region running commands

    void enqueue(DeviceCommand command, ProgressListener listener) {
        handler.post(() -> {
            if (command.getSettings() == null) command.setSettings(defaultCommandSettings);
            DeviceBooking booking = command.getBooking();
            DeviceCommandBundle bundle = new DeviceCommandBundle(this, command, listener,
                    new Device(this, booking != null ? booking.getLockIdOrMac() : null, booking != null ? booking.getName() : null));
            for (DeviceAction action : command.getActions()) {
                if (action.getType() == null || !isSupportedActionType(action.getType())) {
                    bundle.report(bundle.getCurrentProgress(ProgressType.ON_COMMAND_ERROR, new DeviceException(ProgressErrorType.INVALID_PARAMETER, "action type not supported: " + action.getType())));
                    return;
                }
            }
            if (currentCmdBundle == null) {
                start(bundle);
            } else if (queue.size() < command.getSettings().getMaxCommandQueueSize()) {
                queue.add(bundle);
            } else {
                bundle.report(bundle.getCurrentProgress(ProgressType.ON_COMMAND_ERROR, new DeviceException(ProgressErrorType.COMMAND_QUEUE_FULL, "too many commands waiting")));
            }
        });
    }

    private void start(DeviceCommandBundle bundle) {
        currentCmdBundle = bundle;
        scanResult.clear();
        DeviceCommand command = bundle.getCommand();
        if (!command.isMultipleDeviceSearch() && isBookingTimeChecked() && !command.getBooking().isValidAt(System.currentTimeMillis())) {
            bundle.finishProgress(new DeviceException(ProgressErrorType.UNAUTHORIZED, "the booking is not valid at this time"));
            return;
        }
        if (needsOnlineAuthorization(command)) authorizeOnline(bundle);
        else scan(bundle);
    }

    private void scan(DeviceCommandBundle bundle) {
        DeviceCommand command = bundle.getCommand();
        bundle.progressCallback(ProgressType.ON_SCAN_STARTED, null);
        bundle.armStepTimeout(command.getSettings().getScanTimeoutMs(), () -> {
            if (command.isMultipleDeviceSearch()) bundle.finishProgress();
            else bundle.finishProgress(new DeviceException(ProgressErrorType.DEVICE_NOT_FOUND, "device not found"));
        });
        startBleScan(command);
    }

    /** With a validation URL set, a forced request or an action of getDefaultOnlineAuthorizationActions() needs the booking server's yes. */
    private boolean needsOnlineAuthorization(DeviceCommand command) {
        String url = settings.getValidateBookingUrl();
        if (url == null || url.isEmpty() || command.isMultipleDeviceSearch()) return false;
        if (command.getSettings().isForceAuthentificationRequest()) return true;
        List<Integer> authActions = getDefaultOnlineAuthorizationActions();
        for (DeviceAction action : command.getActions()) if (authActions.contains(action.getType())) return true;
        return false;
    }

    /** Posts the booking with the user's token to the validation URL; 2xx lets the command go on, 401/403 refuse it. */
    private void authorizeOnline(DeviceCommandBundle bundle) {
        DeviceCommand command = bundle.getCommand();
        DeviceBooking booking = command.getBooking();
        JsonObject body = new JsonObject();
        body.addProperty("bookingId", booking.getId());
        body.addProperty("device", booking.getLockIdOrMac() != null && !booking.getLockIdOrMac().isEmpty() ? booking.getLockIdOrMac() : booking.getName());
        body.addProperty("moduleType", moduleType.name());
        body.addProperty("beginTimestampMs", booking.getBeginTimestampMs());
        body.addProperty("endTimestampMs", booking.getEndTimestampMs());
        JsonArray actions = new JsonArray();
        for (DeviceAction action : command.getActions()) actions.add(action.getType());
        body.add("actions", actions);
        String url = ServerSetting.url(settings.getValidateBookingUrl());
        int timeoutMs = command.getSettings().getAuthenticateTimeoutMs();
        new Thread(() -> {
            DeviceException error;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                if (booking.getToken() != null) connection.setRequestProperty("Authorization", "Bearer " + booking.getToken());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                error = code / 100 == 2 ? null : new DeviceException(code == 401 || code == 403 ? ProgressErrorType.UNAUTHORIZED
                        : ProgressErrorType.AUTHENTICATE_ERROR, "booking validation answered " + code);
            } catch (IOException e) {
                error = new DeviceException(ProgressErrorType.AUTHENTICATE_ERROR, e);
                if (connection != null) connection.disconnect();
            }
            DeviceException result = error;
            handler.post(() -> {
                if (bundle.isFinished()) return;
                if (result != null) bundle.finishProgress(result);
                else scan(bundle);
            });
        }).start();
    }

    /** Called by the bundle once it has reported its end: disconnect and run the next waiting command. */
    public void onBundleFinished(DeviceCommandBundle bundle, DeviceProgress progress, DeviceException exception) {
        onCommandFinished(bundle.getCommand(), progress, exception);
        bleHandler.stopScan();
        if (bleHandler.disconnect()) deviceDisconnected(bundle);
        if (currentCmdBundle == bundle) currentCmdBundle = null;
        DeviceCommandBundle next = queue.poll();
        if (next != null) start(next);
    }

    private void deviceDisconnected(DeviceCommandBundle bundle) {
        bundle.getDevice().setConnectionState(DeviceConnectionState.DISCONNECTED);
        onConnectionStateChanged(bundle.getCurrentProgress(ProgressType.ON_DISCONNECTED, null));
    }

    private boolean isRunning() {
        return currentCmdBundle != null && !currentCmdBundle.isFinished();
    }

    // endregion

    // region BLE events (from the BleHandler, on the main thread)

    public void bleScanResult(ScanResult result) {
        if (!isRunning() || currentCmdBundle.getBleDevice() != null) return;
        DeviceCommandBundle bundle = currentCmdBundle;
        DeviceCommand command = bundle.getCommand();
        String mac = result.getDevice().getAddress();
        if (command.isMultipleDeviceSearch()) {
            Device device = null;
            for (Device known : scanResult) if (mac.equals(known.getMac())) device = known;
            boolean added = device == null;
            if (added) device = new Device(this, mac, null);
            device.setScanResult(result);
            device.getData().updateByScanRecord(device.getScanRecord(), device.getScanRecordObj(), mac);
            if (added) {
                scanResult.add(device);
                onAddedScanResult(device);
            }
            bundle.progressCallback(ProgressType.ON_DEVICE_FOUND, null);
            return;
        }
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (bundle.getDevice().getBluetoothDevice() != null || !command.getBooking().fits(mac, name)) return;
        bleHandler.stopScan();
        bundle.getDevice().setScanResult(result);
        bundle.getDevice().getData().updateByScanRecord(bundle.getDevice().getScanRecord(), bundle.getDevice().getScanRecordObj(), mac);
        scanResult.add(bundle.getDevice());
        bundle.progressCallback(ProgressType.ON_DEVICE_FOUND, null);
        if (bundle.isFinished()) return;
        bundle.getDevice().setConnectionState(DeviceConnectionState.CONNECTING);
        bundle.progressCallback(ProgressType.ON_CONNECTING, null);
        bundle.armStepTimeout(command.getSettings().getConnectTimeoutMs(),
                () -> bundle.finishProgress(new DeviceException(ProgressErrorType.CONNECT_TIMEOUT, "connection timed out")));
        bleHandler.connect(bundle.getDevice().getBluetoothDevice());
    }

    /** GATT connected, services discovered and notifications on. */
    public void bleConnected(BluetoothGatt gatt) {
        if (!isRunning()) return;
        DeviceCommandBundle bundle = currentCmdBundle;
        bundle.clearStepTimeout();
        BleDevice bleDevice = new BleDevice(gatt);
        if (!verifyDeviceFound(bleDevice)) {
            bundle.finishProgress(new DeviceException(ProgressErrorType.DEVICE_NOT_FOUND, "the connected device is not the booked one"));
            return;
        }
        bundle.setBleDevice(bleDevice);
        bundle.getDevice().setConnectionState(DeviceConnectionState.CONNECTED);
        onConnectionStateChanged(bundle.getCurrentProgress(ProgressType.ON_CONNECTED, null));
    }

    public void bleDisconnected() {
        if (currentCmdBundle == null || currentCmdBundle.getDevice().getConnectionState() == DeviceConnectionState.DISCONNECTED) return;
        DeviceCommandBundle bundle = currentCmdBundle;
        deviceDisconnected(bundle);
        bundle.finishProgress(new DeviceException(ProgressErrorType.CONNECTION_LOST, "the device disconnected"));
    }

    public void bleCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        if (isRunning()) onCharacteristicChanged(new BleDevice(gatt), characteristic, data);
    }

    public void bleActionTimeout() {
        if (isRunning()) currentCmdBundle.onResponseTimeout();
    }

    public void bleError(DeviceException exception) {
        LogUtil.Companion.w(TAG, "bleError: " + exception.getMessage());
        if (isRunning()) currentCmdBundle.finishProgress(exception);
    }

    // endregion
}
