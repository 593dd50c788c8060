package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.os.Handler;
import android.os.Looper;

import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ProgressListener;

/**
 * A command while it runs: its device, its listener and its timeouts. Actions run one after the other; an action
 * whose response does not come in time is retried once through the module, then the command ends with an error.
 */
public class DeviceCommandBundle {
    private static final int MAX_RETRIES = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final DeviceControlModule module;
    private final DeviceCommand command;
    private final ProgressListener listener;
    private final Device device;
    private final DeviceAction defaultAuthAction = new DeviceAction(1, -1);
    private BleDevice bleDevice;
    private boolean finished;
    private boolean responseHandlerActivated;
    private int retries;
    private final Runnable responseTimeout = this::onResponseTimeout;
    private Runnable stepTimeout;

    public DeviceCommandBundle(DeviceControlModule module, DeviceCommand command, ProgressListener listener, Device device) {
        this.module = module;
        this.command = command;
        this.listener = listener;
        this.device = device;
    }

    public DeviceCommand getCommand() { return command; }
    public Device getDevice() { return device; }
    public BleDevice getBleDevice() { return bleDevice; }
    public void setBleDevice(BleDevice bleDevice) { this.bleDevice = bleDevice; }
    public boolean isFinished() { return finished; }

    /** The connection's own handshake (e.g. a token request), tracked like an action. */
    public DeviceAction getDefaultAuthAction() { return defaultAuthAction; }

    public DeviceProgress getCurrentProgress(ProgressType progressType, DeviceException exception) {
        return new DeviceProgress(progressType, command.getModuleType(), device, module.getScanResult(), exception);
    }

    /** Tells the listener and the module about a step. */
    public void progressCallback(ProgressType progressType, DeviceException exception) {
        report(getCurrentProgress(progressType, exception));
        if (!finished) module.onProgressChanged(progressType, exception);
    }

    /** A listener that throws refuses the step (e.g. a lock found outside pairing mode): the command ends with that error. */
    public void report(DeviceProgress progress) {
        if (finished || listener == null) return;
        try {
            listener.onProgress(progress);
        } catch (Exception e) { // a Kotlin listener can throw the checked DeviceException
            if (!(e instanceof DeviceException)) throw e;
            if (progress.getProgressType() != ProgressType.ON_COMMAND_ERROR && progress.getProgressType() != ProgressType.ON_COMMAND_FINISHED) finishProgress((DeviceException) e);
        }
    }

    public void executeCurrentAction() throws DeviceException {
        if (finished) return;
        DeviceAction action = command.getCurrentAction();
        if (action == null) {
            finishProgress();
            return;
        }
        module.executeCurrentAction(action);
    }

    /** The current BLE command is done: on to the action's next command or, after the action pause, the next action. */
    public void switchToNextAction() throws DeviceException {
        clearResponseTimeout();
        DeviceAction action = command.getCurrentAction();
        if (action == null) {
            finishProgress();
            return;
        }
        retries = 0;
        if (!action.switchToNextBleCommand(module)) command.switchToNextAction();
        handler.postDelayed(() -> {
            try {
                executeCurrentAction();
            } catch (DeviceException e) {
                finishProgress(e);
            }
        }, command.getSettings().getActionPauseMs());
    }

    public boolean isResponseHandlerActivated() {
        return responseHandlerActivated;
    }

    /** Waits timeoutMs for the response of the command just sent. */
    public void activateResponseHandler(int timeoutMs) {
        handler.removeCallbacks(responseTimeout);
        responseHandlerActivated = true;
        handler.postDelayed(responseTimeout, timeoutMs);
    }

    public void clearResponseTimeout() {
        responseHandlerActivated = false;
        handler.removeCallbacks(responseTimeout);
    }

    /** No response (or no write callback) in time: retry through the module once, then give up. */
    public void onResponseTimeout() {
        clearResponseTimeout();
        if (finished) return;
        DeviceAction action = command.getCurrentAction();
        if (action != null && device.getConnectionState() == DeviceConnectionState.CONNECTION_READY && retries++ < MAX_RETRIES) {
            try {
                module.onRetryAction(action);
            } catch (DeviceException e) {
                finishProgress(e);
            }
        } else {
            finishProgress(new DeviceException(ProgressErrorType.ACTION_TIMEOUT, "no response for action " + (action != null ? action.getType() : null)));
        }
    }

    /** Arms the timeout of a step (scan, connect); a new one replaces the old. */
    public void armStepTimeout(int timeoutMs, Runnable onTimeout) {
        clearStepTimeout();
        stepTimeout = onTimeout;
        handler.postDelayed(onTimeout, timeoutMs);
    }

    public void clearStepTimeout() {
        if (stepTimeout != null) handler.removeCallbacks(stepTimeout);
        stepTimeout = null;
    }

    public void finishProgress() {
        finishProgress(null);
    }

    /** Ends the command: ON_COMMAND_FINISHED, or ON_COMMAND_ERROR with the exception. */
    public void finishProgress(DeviceException exception) {
        if (finished) return;
        clearResponseTimeout();
        clearStepTimeout();
        DeviceProgress progress = getCurrentProgress(exception == null ? ProgressType.ON_COMMAND_FINISHED : ProgressType.ON_COMMAND_ERROR, exception);
        report(progress);
        finished = true;
        module.onProgressChanged(ProgressType.ON_PROGRESS_FINISHED, exception);
        module.onBundleFinished(this, progress, exception);
    }
}
