package com.Renrivo.labs.callebex.CalleBex;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.util.Log;

import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.Renrivo.labs.callebex.Enums.OtaConnectionState;
import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.Renrivo.labs.callebex.Interfaces.BleDisconnectCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaBleConnectProgressCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaBleListener;
import com.Renrivo.labs.callebex.Interfaces.OtaBleScanCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaVehicleCommandCallback;
import com.Renrivo.labs.callebex.Models.OtaCommandSettings;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;

/**
 * Implements the SDK's BleListener so that, once registered through registerBleEvents, the SDK can
 * push Bluetooth state changes and performed actions here. Instances are built around the OtaApp
 * that supplies the SDK service, the permission check and the notification helper.
 */
class OtaKeyBleConnection implements BleListener {
    private static final String TAG = OtaKeyBleConnection.class.getSimpleName();

    /**
     * The same id is passed to registerBleEvents and to unregisterBleEvent, so both calls must use
     * this one constant for an unregister to remove the registration made here.
     */
    private static final int registerBleEventId = 23894;

    private final OtaApp otaApp;
    /**
     * Captured once at construction and used only by connect to decide whether to announce a scan.
     * getDefaultAdapter returns null on devices without Bluetooth, which is why connect checks for
     * null before calling isEnabled.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    /**
     * Pending scan-timeout task. Each startScanning call that has a positive timeout replaces it,
     * and clearScanTimeoutRunnable removes it from the handler. The reference is kept after
     * removal, which does no harm because removeCallbacks on a runnable that is no longer queued
     * does nothing.
     */
    private Runnable currentScanTimeoutRunnable = null;
    /**
     * Pending connect-timeout task, armed by innerConnect and removed by
     * clearConnectTimeoutRunnable. Like the scan field, it keeps pointing at the last runnable
     * after removal.
     */
    private Runnable currentConnectTimeoutRunnable = null;

    /**
     * Static, so every instance shares it. new Handler() binds to the Looper of the thread that
     * initializes this class, so both timeout runnables run on that thread, and that thread must
     * already have a Looper when the class is first used.
     */
    private static final Handler handler = new Handler();

    /**
     * Makes registerBleEvents idempotent. The flag is set before the SDK call, so a failed
     * registration still leaves it true; later calls then return without retrying until
     * unregisterBleEvents resets it.
     */
    private boolean bleEventRegistered = false;

    /**
     * May be null. Both BleListener methods check it before forwarding, so events that arrive
     * before setBleListener, or after it was set to null, are only logged.
     */
    private OtaBleListener bleListener;

    OtaKeyBleConnection(OtaApp otaApp) {
        this.otaApp = otaApp;
        this.currentScanTimeoutRunnable = null;
        this.currentConnectTimeoutRunnable = null;
        this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void onBluetoothStateChanged(BluetoothState newState, BluetoothState previousState) {
        // The catch stops an exception from parsing or from the app listener from escaping back
        // into the SDK code that invoked this method; it is logged instead.
        try {
            OtaLog.d(TAG, "onBluetoothStateChanged", "newState: " + newState.name() + ", previousState: " + previousState.name());
            if (bleListener != null) {
                // Both SDK BluetoothState values are converted with OtaConnectionState.parse, so
                // the app listener only ever sees the app's own state type.
                bleListener.onBluetoothStateChanged(OtaConnectionState.parse(newState), OtaConnectionState.parse(previousState));
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "onBluetoothStateChanged -- error", "", e);
        }
    }

    @Override
    public void onActionPerformed(OtaOperation operation, OtaState status) {
        // Exceptions are caught and logged here too, so a failing app listener cannot propagate
        // back into the SDK's event delivery.
        try {
            OtaLog.d(TAG, "onCommandPerformed", "-- otaOperation " + operation.name() + ", otaState: " + status.name());
            if (bleListener != null) {
                // Unlike the state callback, the SDK's OtaOperation and OtaState objects are
                // handed over unchanged, with no mapping.
                bleListener.onActionPerformed(operation, status);
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "onActionPerformed -- error: " + e.getMessage(), "", e);
        }
    }

    /**
     * Replaces the listener that receives forwarded SDK events; passing null stops the forwarding
     * without unregistering from the SDK.
     */
    void setBleListener(OtaBleListener bleListener) {
        this.bleListener = bleListener;
    }

    /**
     * Registers this object with the SDK only when the flag is false, so repeated calls make a
     * single SDK registration. A false result from the SDK is only logged as a warning.
     */
    void registerBleEvents() {
        if (!bleEventRegistered) {
            bleEventRegistered = true;
            boolean success = otaApp.getOtaKeyService().registerBleEvents(registerBleEventId, this);
            if (!success) {
                OtaLog.w(TAG, "registerBleEvents failed", "");
            }
        }
    }

    /**
     * Calls the SDK only when a registration is recorded. The flag is cleared whether or not the
     * SDK reports success, so a failed unregister is logged and not retried.
     */
    void unregisterBleEvents() {
        if (bleEventRegistered) {
            boolean success = otaApp.getOtaKeyService().unregisterBleEvent(registerBleEventId);
            bleEventRegistered = false;
            if (!success) {
                OtaLog.w(TAG, "unregisterBleEvents failed", "");
            }
        }
    }

    /**
     * Reports each scan outcome through bleScanCallback: a permission failure returns at once,
     * then an optional timeout is armed and the SDK scan is started. The first SDK answer, either
     * device found or an error, cancels the timeout and is forwarded; if the timeout fires first,
     * the scan is stopped and DEVICE_NOT_FOUND is reported.
     */
    void startScanning(OtaCommandSettings commandSettings, final OtaBleScanCallback bleScanCallback) {
        try {
            if (!otaApp.allPermissionGranted()) {
                OtaLog.w(TAG, "startScanning failed", "otaApp.allPermissionGranted() = false");
                if (bleScanCallback != null) {
                    // The failure is detected locally, before any SDK call, so no SDK sub-error or
                    // exception accompanies it.
                    bleScanCallback.onBleError(OtaBleError.BLE_PERMISSION_GRANTED_ERROR, null, null);
                }
                return;
            }

            // Cancels a timeout left over from an earlier scan, so it cannot fire and report
            // DEVICE_NOT_FOUND to the earlier caller while this scan runs.
            clearScanTimeoutRunnable();
            // A null settings object, or a timeout of zero or less, arms no timer, and the scan
            // then lasts until the SDK reports. For example, getScanTimeoutMs() of 10000 posts the
            // runnable 10 s ahead; if onDeviceFound has not cleared it by then, it stops the scan
            // and reports BLE_SCAN_ERROR with DEVICE_NOT_FOUND.
            if (commandSettings != null && commandSettings.getScanTimeoutMs() > 0) {
                // Copied into a final local so the anonymous runnable can include the timeout
                // value in its log line.
                final int scanTimeout = commandSettings.getScanTimeoutMs();
                this.currentScanTimeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        OtaLog.w(TAG, "scan timeout","device not found after " + scanTimeout + " ms");
                        // stopScanning already logs its own failure and rethrows; that exception
                        // is swallowed here so the timeout error below is still delivered.
                        try {
                            stopScanning();
                        } catch (Exception ignored) {
                        }
                        if (bleScanCallback != null) {
                            bleScanCallback.onBleError(OtaBleError.BLE_SCAN_ERROR, BleError.DEVICE_NOT_FOUND, null);
                        }
                    }
                };
                handler.postDelayed(this.currentScanTimeoutRunnable, commandSettings.getScanTimeoutMs());
            }

            // The SDK reports results asynchronously through this callback; both branches clear
            // the timeout before forwarding.
            otaApp.getOtaKeyService().scan(new BleScanCallback() {
                @Override
                public void onDeviceFound() {
                    OtaLog.d(TAG, "BleScanCallback -- onVehicleFound", "");
                    // The timeout is cleared before forwarding, so a late timeout cannot report
                    // DEVICE_NOT_FOUND after a device has been found.
                    clearScanTimeoutRunnable();
                    if (bleScanCallback != null) {
                        bleScanCallback.onDeviceFound();
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    // bleError may be null; the name is then left out of the log, and the null
                    // value is still passed on as the sub-error.
                    OtaLog.w(TAG, "BleScanCallback -- onBleError" + (bleError != null ? bleError.name() : ""), "");
                    clearScanTimeoutRunnable();
                    if (bleScanCallback != null) {
                        bleScanCallback.onBleError(OtaBleError.BLE_SCAN_ERROR, bleError, null);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when arming the timeout or starting the SDK scan throws. The timeout is
            // cleared because no scan result will come to cancel it, and the exception goes to the
            // caller with INTERNAL_ERROR.
            OtaLog.e(TAG, "ble scan -- Exception", "", e);
            clearScanTimeoutRunnable();
            if (bleScanCallback != null) {
                bleScanCallback.onBleError(OtaBleError.BLE_SCAN_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Removes only the pending post; the field keeps its value. A failure of removeCallbacks is
     * logged and not rethrown.
     */
    private void clearScanTimeoutRunnable() {
        if (this.currentScanTimeoutRunnable != null) {
            try {
                handler.removeCallbacks(this.currentScanTimeoutRunnable);
            } catch (Exception e) {
                OtaLog.e(TAG,"startScanning --> handler.removeCallbacks(currentScanTimeoutRunnable) -- error: ", "", e);
            }
        }
    }

    /**
     * Unlike the other methods, this logs and then rethrows any SDK exception, so callers must
     * catch it, as the scan-timeout runnable does.
     */
    void stopScanning() throws Exception {
        try {
            otaApp.getOtaKeyService().stopScanning();
        } catch (Exception e) {
            OtaLog.e(TAG, "ble stopScanning -- Exception", "", e);
            throw e;
        }
    }

    /**
     * Brings the link up and reports progress through otaBleConnectionCallback. After the
     * permission check, an existing connection short-circuits with onConnected(true). Otherwise
     * the method either scans first and connects once the caller confirms the vehicle, or connects
     * at once, depending on scanBeforeConnect.
     */
    void connect(OtaCommandSettings commandSettings, final OtaBleConnectProgressCallback otaBleConnectionCallback) {
        // A null settings object means scan first; only settings whose getScanBeforeConnect()
        // returns false skip the scan.
        boolean scanBeforeConnect = commandSettings == null || commandSettings.getScanBeforeConnect();

        if (!otaApp.allPermissionGranted()) {
            if (otaBleConnectionCallback != null) {
                otaBleConnectionCallback.onBleError(OtaBleError.BLE_PERMISSION_GRANTED_ERROR, null, null);
            }
            return;
        }

        // getBluetoothState returns UNKNOWN when the SDK query throws, and UNKNOWN takes the
        // normal scan or connect path below.
        OtaConnectionState currentBluetoothState = getBluetoothState();
        if (currentBluetoothState == OtaConnectionState.CONNECTED) {
            if (otaBleConnectionCallback != null) {
                // true marks the already-connected case; innerConnect reports a newly made
                // connection with onConnected(false).
                otaBleConnectionCallback.onConnected(true);
            }
            return;
        }

        if (scanBeforeConnect) {
            // If the SDK is already scanning and a callback is present, the caller is told
            // onScanStarted(true) and the method returns without starting another scan. With a
            // null callback, the return is not reached and startScanning is called anyway.
            if (currentBluetoothState == OtaConnectionState.SCANNING) {
                if (otaBleConnectionCallback != null) {
                    otaBleConnectionCallback.onScanStarted(true);
                    return;
                }
            } else if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (otaBleConnectionCallback != null) {
                    otaBleConnectionCallback.onScanStarted(false);
                }
            }

            // commandSettings is passed on so the scan timeout applies, and the inner callback
            // captures it again so innerConnect can read the connect timeout from the same
            // settings.
            startScanning(commandSettings, new OtaBleScanCallback() {
                @Override
                public void onDeviceFound() {
                    Log.i(TAG, "ON DEVICE FOUND");
                    if (otaBleConnectionCallback != null) {
                        // Lets the caller veto the connection: when onVehicleFound returns false,
                        // no connect is attempted and no further progress callback is made.
                        if (!otaBleConnectionCallback.onVehicleFound()) {
                            return;
                        }
                    }
                    if (otaBleConnectionCallback != null) {
                        otaBleConnectionCallback.onConnecting();
                    }
                    // Runs on whichever thread the SDK uses to deliver onDeviceFound, so the 50 ms
                    // pause inside innerConnect blocks that thread.
                    innerConnect(commandSettings, otaBleConnectionCallback);
                }

                @Override
                public void onBleError(OtaBleError otaBleError, BleError subError, Exception exception) {
                    // Scan failures, scan timeouts and permission errors raised by startScanning
                    // reach the connect caller with their original category, which is
                    // BLE_SCAN_ERROR or BLE_PERMISSION_GRANTED_ERROR rather than
                    // BLE_CONNECT_ERROR.
                    if (otaBleConnectionCallback != null) {
                        otaBleConnectionCallback.onBleError(otaBleError, subError, exception);
                    }
                }
            });
        } else {
            // With scanning disabled, no scan timeout applies; the caller sees onConnecting and
            // then only the connect outcome.
            if (otaBleConnectionCallback != null) {
                otaBleConnectionCallback.onConnecting();
            }
            innerConnect(commandSettings, otaBleConnectionCallback);
        }
    }

    /**
     * Performs the actual connect after any scan: it cancels an earlier connect timeout, arms a
     * new one, settles whether a notification icon is shown, then calls the SDK connect. The first
     * SDK answer cancels the timeout and is forwarded with BLE_CONNECT_ERROR as the category for
     * failures.
     */
    void innerConnect(OtaCommandSettings commandSettingsIn, final OtaBleConnectProgressCallback otaBleConnectionCallback) {
        try {
            // Cancelling first means a timeout armed by an earlier connect attempt cannot fire
            // into this one.
            clearConnectTimeoutRunnable();

            try {
                // Blocks the calling thread for 50 ms before connecting. Catching
                // InterruptedException clears the thread's interrupt status; the trace is printed
                // and the connect goes ahead.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A default-constructed settings object provides the fallback connect timeout and
            // disconnect-on-timeout flag when the caller passed null; the caller's own settings
            // otherwise win for both values.
            OtaCommandSettings commandSettings = new OtaCommandSettings();
            int connectionTimeout = (commandSettingsIn != null)
                    ? commandSettingsIn.getConnectTimeoutMs() : commandSettings.getConnectTimeoutMs();

            // A timeout of zero or less arms nothing, and the SDK connect then runs until the SDK
            // itself answers.
            if (connectionTimeout > 0) {
                final int connectionTimeoutMsToUse = connectionTimeout;
                final boolean disconnectOnConnectionTimeout = (commandSettingsIn != null)
                        ? commandSettingsIn.isDisconnectOnConnectionTimeout() : commandSettings.isDisconnectOnConnectionTimeout();

                // When it fires, the runnable optionally disconnects and then reports
                // BLE_CONNECT_ERROR with TIME_OUT_CONNECTION. For example, with connectTimeoutMs
                // 15000, no onConnected within 15 s leads to that error, preceded by a disconnect
                // when isDisconnectOnConnectionTimeout() is true.
                this.currentConnectTimeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        OtaLog.w(TAG, "BleConnectionCallback -- timeout", "timeout after " + connectionTimeoutMsToUse + " ms");
                        if (disconnectOnConnectionTimeout) {
                            // A null callback is passed, so the disconnect's own outcome is only
                            // logged and the caller hears only the timeout error below.
                            disconnect(null);
                        }
                        if (otaBleConnectionCallback != null) {
                            otaBleConnectionCallback.onBleError(OtaBleError.BLE_CONNECT_ERROR, BleError.TIME_OUT_CONNECTION, null);
                        }
                    }
                };
                handler.postDelayed(this.currentConnectTimeoutRunnable, connectionTimeout);
            }

            // Without caller settings, no notification icon is requested.
            boolean showNotificationIconOnConnected = (commandSettingsIn != null) ? commandSettingsIn.isShowNotificationIconOnConnected() : false;
            // The request is downgraded to false when the foreground service is not initialized,
            // so the SDK connect runs without the icon, as the log line states.
            if(showNotificationIconOnConnected && !otaApp.getOtaServiceNotification().checkForegroundServiceInitialized()) {
                OtaLog.w(TAG, "fg-service not allowed --> use bg-service...","");
                showNotificationIconOnConnected=false;
            }

            // Both branches of the SDK callback clear the connect timeout before forwarding, so
            // the timeout cannot fire after the SDK has already answered.
            otaApp.getOtaKeyService().connect(showNotificationIconOnConnected, new BleConnectionCallback() {
                @Override
                public void onConnected() {
                    OtaLog.d(TAG, "BleConnectionCallback -- onConnected", "");
                    clearConnectTimeoutRunnable();
                    if (otaBleConnectionCallback != null) {
                        // false distinguishes a newly made connection from the already-connected
                        // shortcut in connect.
                        otaBleConnectionCallback.onConnected(false);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleConnectionCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    clearConnectTimeoutRunnable();
                    if (otaBleConnectionCallback != null) {
                        otaBleConnectionCallback.onBleError(OtaBleError.BLE_CONNECT_ERROR, bleError, null);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when posting the timeout, the notification check or the SDK connect throws;
            // the timeout is cleared because no SDK answer will arrive to cancel it.
            OtaLog.e(TAG, "ble connect -- Exception", "", e);
            clearConnectTimeoutRunnable();
            if (otaBleConnectionCallback != null) {
                otaBleConnectionCallback.onBleError(OtaBleError.BLE_CONNECT_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Package-private so other code in the package can also cancel a pending connect timeout; it
     * only removes the post and leaves the field set.
     */
    void clearConnectTimeoutRunnable() {
        if (this.currentConnectTimeoutRunnable != null) {
            try {
                handler.removeCallbacks(this.currentConnectTimeoutRunnable);
            } catch (Exception e) {
                OtaLog.e(TAG,"innerConnect error","handler.removeCallbacks(currentConnectTimeoutRunnable) -- error",e);
            }
        }
    }

    /**
     * An already DISCONNECTED state is reported as onDisconnected(true) with no SDK call. Any
     * other state, UNKNOWN included, leads to onDisconnecting and then the SDK disconnect, whose
     * success arrives as onDisconnected(false). Unlike connect, no timeout guards this call.
     */
    void disconnect(final BleDisconnectCallback bleDisconnectCallback) {
        try {
            OtaConnectionState currentBluetoothState = getBluetoothState();
            if (currentBluetoothState == OtaConnectionState.DISCONNECTED) {
                OtaLog.d(TAG, "BleDisconnectionCallback -- onDisconnected (already disconnected)", "");
                if (bleDisconnectCallback != null) bleDisconnectCallback.onDisconnected(true);
                return;
            }
            if (bleDisconnectCallback != null) {
                bleDisconnectCallback.onDisconnecting();
            }
            otaApp.getOtaKeyService().disconnect(new BleDisconnectionCallback() {
                @Override
                public void onDisconnected() {
                    OtaLog.d(TAG, "BleDisconnectionCallback -- onDisconnected", "");
                    if (bleDisconnectCallback != null) {
                        bleDisconnectCallback.onDisconnected(false);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleDisconnectionCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleDisconnectCallback != null) {
                        bleDisconnectCallback.onBleError(OtaBleError.BLE_DISCONNECT_ERROR, bleError, null);
                    }
                }
            });
        } catch (Exception e) {
            OtaLog.e(TAG, "ble disconnect -- Exception", "", e);
            if (bleDisconnectCallback != null) {
                bleDisconnectCallback.onBleError(OtaBleError.BLE_DISCONNECT_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Callback order for the caller: onCommandSent once the SDK call has returned, then from the
     * SDK onCommandExecuted when unlocking starts, and onCommandPerformed with the SDK's success
     * flag. Vehicle data arriving along the way may trigger a sync. allowEnableEngine is passed to
     * the SDK and otherwise only logged.
     */
    void unlockDoors(boolean fromActivationCode, final boolean allowEnableEngine, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().unlockDoors(fromActivationCode, allowEnableEngine, new BleUnlockDoorsCallback() {
                @Override
                public void onUnlockingDoors() {
                    OtaLog.d(TAG, "BleUnlockDoorsCallback -- onUnlockingDoors", "allowEnableEngine = " + allowEnableEngine);
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandExecuted();
                    }
                }

                @Override
                public void onUnlockPerformed(boolean success) {
                    // A false result is still reported through onCommandPerformed(false), not
                    // through onBleError; only the log level differs between the two cases.
                    if (success) {
                        OtaLog.d(TAG, "BleUnlockDoorsCallback -- onUnlockPerformed", "success = " + success);
                    } else {
                        OtaLog.w(TAG, "BleUnlockDoorsCallback -- onUnlockPerformed failed", "");
                    }
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(success);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    // The caller's onVehicleDataUpdated decides whether to sync: returning true
                    // starts syncVehicleData with the same callback, whose outcome then arrives as
                    // onVehicleDataSync or onHttpError.
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        syncVehicleData(bleCommandCallback);
                    }
                }

                // Overload for OtaLastVehicleData, which is forwarded as is and never triggers a
                // sync.
                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleUnlockDoorsCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            // Reached only when the SDK call did not throw; a thrown exception skips this and
            // reports INTERNAL_ERROR instead.
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble unlockDoors -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Same callback sequence as unlockDoors, started by the SDK's onLockingDoors and finished by
     * onLockPerformed with the SDK's success flag; there is no engine flag here.
     */
    void lockDoors(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().lockDoors(fromActivationCode, new BleLockDoorsCallback() {
                @Override
                public void onLockingDoors() {
                    OtaLog.d(TAG, "BleLockDoorsCallback -- onLockingDoors", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandExecuted();
                    }
                }

                @Override
                public void onLockPerformed(boolean success) {
                    if (success) {
                        OtaLog.d(TAG, "BleLockDoorsCallback -- onLockPerformed", "success = " + success);
                    } else {
                        OtaLog.w(TAG, "BleLockDoorsCallback -- onLockPerformed failed", "");
                    }
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(success);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleLockDoorsCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble lockDoors -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Sync failures are reported as HTTP errors through onHttpError with SYNC_VEHICLE_DATA_ERROR,
     * never through onBleError. A thrown exception is reported with a null HttpStatus and
     * ApiCode.ERROR_EXCEPTION, together with the exception itself.
     */
    void syncVehicleData(final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().syncVehicleData(new SyncVehicleDataCallback() {
                @Override
                public void onVehicleDataSync() {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onVehicleDataSync();
                    }
                }

                @Override
                public void onApiError(HttpStatus httpStatus, ApiCode errorCode) {
                    // Either status or code may be null; the log then shows an empty name, and
                    // both values are passed on unchanged.
                    OtaLog.w(TAG, "SyncVehicleDataCallback - onApiError", "httpStatus = " + (httpStatus != null ? httpStatus.name() : "") + ", errorCode = " + (errorCode != null ? errorCode.name() : ""));
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onHttpError(OtaHttpError.SYNC_VEHICLE_DATA_ERROR, httpStatus, errorCode, null);
                    }
                }
            });
        } catch (Exception e) {
            OtaLog.e(TAG, "ble syncVehicleData -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onHttpError(OtaHttpError.SYNC_VEHICLE_DATA_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
            }
        }
    }

    /**
     * Never throws: a failing SDK query is logged and reported as UNKNOWN. connect and disconnect
     * treat UNKNOWN as neither CONNECTED nor DISCONNECTED, so they go on to contact the SDK.
     */
    OtaConnectionState getBluetoothState() {
        try {
            return OtaConnectionState.parse(otaApp.getOtaKeyService().getBluetoothState());
        } catch (Exception e) {
            OtaLog.e(TAG, "getBluetoothState -- Exception", "", e);
            return OtaConnectionState.UNKNOWN;
        }
    }

    /**
     * The SDK callback here has no in-progress step, so onCommandExecuted is never called. Its
     * single confirmation becomes onCommandPerformed(true); failures arrive only as onBleError,
     * never as onCommandPerformed(false).
     */
    void enableEngine(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().enableEngine(fromActivationCode, new BleEnableEngineCallback() {
                @Override
                public void onEnableEngine() {
                    OtaLog.d(TAG, "BleEnableEngineCallback -- onEnableEngine", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(true);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "EnableEngineCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble enableEngine -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Same shape as enableEngine: one SDK confirmation mapped to onCommandPerformed(true), with
     * failures reported only through onBleError.
     */
    void disableEngine(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().disableEngine(fromActivationCode, new BleDisableEngineCallback() {
                @Override
                public void onDisableEngine() {
                    OtaLog.d(TAG, "BleDisableEngineCallback -- onDisableEngine", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(true);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleDisableEngineCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble disableEngine -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }


    /**
     * Reading data has no separate confirmation, so the arrival of OtaVehicleData itself counts as
     * the command being performed. The OtaLastVehicleData overload is only forwarded and does not
     * mark the command performed.
     */
    void getVehicleData(final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().getVehicleData(new BleVehicleDataCallback() {
                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null) {
                        // Performed is reported before the data, so the caller sees the command
                        // finish before it decides, through onVehicleDataUpdated, whether a sync
                        // should follow.
                        bleCommandCallback.onCommandPerformed(true);
                        if (bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                            syncVehicleData(bleCommandCallback);
                        }
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleVehicleDataCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble getVehicleData -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }


    /**
     * Sends the SDK's unnamedActionOne. It follows the enableEngine shape: onCommandSent after the
     * call returns, onCommandPerformed(true) on the SDK's confirmation, failures only through
     * onBleError, and an optional sync when the caller asks for one on new data.
     */
    void unnamedActionOne(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().unnamedActionOne(fromActivationCode, new BleUnnamedActionOneCallback() {
                @Override
                public void onUnnamedActionOne() {
                    OtaLog.d(TAG, "BleUnnamedActionOneCallback -- onUnnamedActionOne", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(true);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        // As in the other commands, true from the caller starts a sync through
                        // syncVehicleData with this same callback.
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleUnnamedActionOneCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble unnamedActionOne -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Sends the SDK's unnamedActionTwo with the same callback mapping as unnamedActionOne; only
     * the SDK method and the log labels differ.
     */
    void unnamedActionTwo(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().unnamedActionTwo(fromActivationCode, new BleUnnamedActionTwoCallback() {
                @Override
                public void onUnnamedActionTwo() {
                    OtaLog.d(TAG, "BleUnnamedActionTwoCallback -- onUnnamedActionTwo", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(true);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        // A sync starts only when the callback exists and its onVehicleDataUpdated
                        // returns true.
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleUnnamedActionTwoCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble unnamedActionTwo -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }


    /**
     * Sends the SDK's unnamedActionThree, again with the unnamedActionOne mapping: one
     * confirmation leads to onCommandPerformed(true), and any error is reported as
     * BLE_SEND_COMMAND_ERROR.
     */
    void unnamedActionThree(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().unnamedActionThree(fromActivationCode, new BleUnnamedActionThreeCallback() {
                @Override
                public void onUnnamedActionThree() {
                    OtaLog.d(TAG, "BleUnnamedActionThreeCallback -- onUnnamedActionThree", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(true);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleUnnamedActionThreeCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble unnamedActionThree -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Sends the SDK's unnamedActionFour with the same mapping; fromActivationCode is passed
     * through to the SDK unchanged.
     */
    void unnamedActionFour(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().unnamedActionFour(fromActivationCode, new BleUnnamedActionFourCallback() {
                @Override
                public void onUnnamedActionFour() {
                    OtaLog.d(TAG, "BleUnnamedActionFourCallback -- onUnnamedActionFour", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(true);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleUnnamedActionFourCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble unnamedActionFour -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Sends the SDK's unnamedActionFive with the same mapping; a thrown exception skips
     * onCommandSent and is reported with INTERNAL_ERROR.
     */
    void unnamedActionFive(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().unnamedActionFive(fromActivationCode, new BleUnnamedActionFiveCallback() {
                @Override
                public void onUnnamedActionFive() {
                    OtaLog.d(TAG, "BleUnnamedActionFiveCallback -- onUnnamedActionFive", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(true);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    OtaLog.w(TAG, "BleUnnamedActionFiveCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble unnamedActionFive -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

    /**
     * Sends the SDK's unnamedActionSix with the same mapping as the other unnamed actions; only
     * the SDK method and the log labels differ.
     */
    void unnamedActionSix(boolean fromActivationCode, final OtaVehicleCommandCallback bleCommandCallback) {
        try {
            otaApp.getOtaKeyService().unnamedActionSix(fromActivationCode, new BleUnnamedActionSixCallback() {
                @Override
                public void onUnnamedActionSix() {
                    OtaLog.d(TAG, "BleUnnamedActionSixCallback -- onUnnamedActionSix", "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onCommandPerformed(true);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                    if (bleCommandCallback != null && bleCommandCallback.onVehicleDataUpdated(otaVehicleData)) {
                        syncVehicleData(bleCommandCallback);
                    }
                }

                @Override
                public void onVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onLastVehicleDataUpdated(otaLastVehicleData);
                    }
                }

                @Override
                public void onBleError(BleError bleError) {
                    // bleError may be null; it is still forwarded as the sub-error under
                    // BLE_SEND_COMMAND_ERROR, with no exception attached.
                    OtaLog.w(TAG, "BleUnnamedActionSixCallback -- onBleError: " + (bleError != null ? bleError.name() : ""), "");
                    if (bleCommandCallback != null) {
                        bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, bleError, null);
                    }
                }
            });
            if (bleCommandCallback != null) {
                bleCommandCallback.onCommandSent();
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "ble unnamedActionSix -- Exception", "", e);
            if (bleCommandCallback != null) {
                bleCommandCallback.onBleError(OtaBleError.BLE_SEND_COMMAND_ERROR, BleError.INTERNAL_ERROR, e);
            }
        }
    }

}
