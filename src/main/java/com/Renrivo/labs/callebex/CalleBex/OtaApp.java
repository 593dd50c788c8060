package com.Renrivo.labs.callebex.CalleBex;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.Renrivo.labs.callebex.Enums.OtaCommandType;
import com.Renrivo.labs.callebex.Enums.OtaConnectionState;
import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.Renrivo.labs.callebex.Interfaces.AuthenticatedCallback;
import com.Renrivo.labs.callebex.Interfaces.BleCommandCallback;
import com.Renrivo.labs.callebex.Interfaces.BleDisconnectCallback;
import com.Renrivo.labs.callebex.Interfaces.CheckUserBookingCallback;
import com.Renrivo.labs.callebex.Interfaces.KeyCreateProgressCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaBleConnectProgressCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaBleListener;
import com.Renrivo.labs.callebex.Interfaces.OtaBleScanCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaEndKeyCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaKeyEnableCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaLogCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaSdkInitializationCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaVehicleCommandCallback;
import com.Renrivo.labs.callebex.Models.ChaynsVehicleBooking;
import com.Renrivo.labs.callebex.Models.CurrentVehicle;
import com.Renrivo.labs.callebex.Models.OtaAppConfig;
import com.Renrivo.labs.callebex.Models.OtaCommandSettings;
import com.Renrivo.labs.callebex.Models.OtaVehicleKey;
import com.callebex.sdk.service.OtaKeysService;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Entry of the car-key library. It creates the helpers, binds the SDK's key service and runs the commands one after
 * another; at most maxSizeCommandQueue commands wait or run. Every step of a command reaches its BleCommandCallback,
 * and onExecutionFinished closes it.
 */
public class OtaApp {

    private static final String TAG = "OtaApp";
    private static final int VERSION_CODE = 1;
    /**
     * Request code of the permission request for getRequiredPermissions, see isOtaPermissionResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 23895;

    private final Context context;
    private OtaAppConfig otaAppConfig;
    private final OtaKeyManager otaKeyManager;
    private final TobitCarSharingBackend carSharingBackend;
    private final OtaKeyCore otaKeyCore;
    private final OtaKeyBleConnection otaKeyBleConnection;
    private final OtaServiceNotification otaServiceNotification;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<Command> commandQueue = new LinkedList<>();
    private final List<OtaSdkInitializationCallback> initializationCallbacks = new ArrayList<>();
    private OtaKeysService otaKeyService = null;
    private boolean serviceBound = false;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                otaKeyService = ((OtaKeysService.LocalBinder) service).getService();
            } catch (Exception e) {
                OtaLog.e(TAG, "onServiceConnected -- no key service", "name: " + name, e);
                context.unbindService(this);
                serviceBound = false;
                initialized(name, e);
                return;
            }
            OtaLog.i(TAG, "onServiceConnected", "name: " + name);
            initialized(name, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            OtaLog.w(TAG, "onServiceDisconnected", "name: " + name);
            otaKeyService = null;
        }
    };

    public OtaApp(Context context, OtaAppConfig otaAppConfig) {
        this.context = context;
        this.otaAppConfig = otaAppConfig;
        this.otaKeyManager = new OtaKeyManager(this);
        this.carSharingBackend = new TobitCarSharingBackend(this, otaKeyManager);
        this.otaKeyCore = new OtaKeyCore(this, carSharingBackend);
        this.otaKeyBleConnection = new OtaKeyBleConnection(this);
        this.otaServiceNotification = new OtaServiceNotification(this);
        if (otaServiceNotification.getNotificationChannel() != null) {
            otaServiceNotification.getNotificationChannel().setName(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }
        initializeSdk(null);
    }

    public static void setLogger(com.renrivo.javaLogger.Log.LogInstance logInstance) {
        OtaLog.setLogInstance(logInstance);
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    public static String getCallebexSdkVersionName() {
        return OtaKeysService.VERSION_NAME;
    }

    Context getContext() {
        return context;
    }

    OtaKeysService getOtaKeyService() {
        return otaKeyService;
    }

    OtaServiceNotification getOtaServiceNotification() {
        return otaServiceNotification;
    }

    TobitCarSharingBackend getCarSharingBackend() {
        return carSharingBackend;
    }

    public OtaAppConfig getOtaAppConfig() {
        return otaAppConfig;
    }

    /**
     * The new config takes effect with a fresh SDK session, so the SDK is reset.
     */
    public void setOtaAppConfig(OtaAppConfig otaAppConfig) {
        OtaLog.i(TAG, "setOtaAppConfig", otaAppConfig != null ? otaAppConfig.getLogString() : "");
        this.otaAppConfig = otaAppConfig;
        resetSDK();
    }

    public void setBleListener(OtaBleListener otaBleListener) {
        otaKeyBleConnection.setBleListener(otaBleListener);
    }

    public void enableOtaSdkLogs(OtaLogCallback otaLogCallback) {
        OtaKeysService.setLogListener(otaLogCallback != null ? otaLogCallback::onLog : null);
    }

    public String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public boolean allPermissionGranted() {
        return otaKeyCore.allPermissionGranted();
    }

    public boolean isOtaPermissionResult(int requestCode) {
        return requestCode == PERMISSION_REQUEST_CODE;
    }

    public boolean isSdkInitialized() {
        return otaKeyService != null;
    }

    public boolean isSdkAuthenticated() {
        return otaKeyService != null && otaKeyService.isAuthenticated();
    }

    public boolean isOperationInProgress() {
        synchronized (commandQueue) {
            return !commandQueue.isEmpty();
        }
    }

    /**
     * Closes the SDK session and forgets its local keys; the next command authenticates again.
     */
    public void resetSDK() {
        OtaLog.i(TAG, "resetSDK", "");
        if (otaKeyService != null) {
            otaKeyBleConnection.unregisterBleEvents();
            otaKeyService.reset();
        }
    }

    /**
     * Drops the waiting commands and unbinds the SDK's service; false when it was not bound.
     */
    public boolean destroyOtaApp() {
        synchronized (commandQueue) {
            commandQueue.clear();
        }
        if (otaKeyService != null) {
            otaKeyBleConnection.unregisterBleEvents();
        }
        if (!serviceBound) {
            return false;
        }
        context.unbindService(serviceConnection);
        serviceBound = false;
        otaKeyService = null;
        return true;
    }

    /**
     * Binds the SDK's key service once. The callback hears onInitialized(true) when it is bound already, false once
     * the binding is made, or onError.
     */
    void initializeSdk(OtaSdkInitializationCallback callback) {
        if (otaKeyService != null) {
            if (callback != null) {
                callback.onInitialized(true);
            }
            return;
        }
        if (callback != null) {
            initializationCallbacks.add(callback);
        }
        if (serviceBound) {
            return;
        }
        try {
            serviceBound = context.bindService(new Intent(context, OtaKeysService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            if (!serviceBound) {
                initialized(null, new IllegalStateException("SDK service not bound"));
            }
        } catch (Exception e) {
            OtaLog.e(TAG, "initializeSdk -- bindService failed", "", e);
            initialized(null, e);
        }
    }

    private void initialized(ComponentName name, Exception error) {
        List<OtaSdkInitializationCallback> callbacks = new ArrayList<>(initializationCallbacks);
        initializationCallbacks.clear();
        for (OtaSdkInitializationCallback callback : callbacks) {
            if (error == null) {
                callback.onInitialized(false);
            } else {
                callback.onError(name, error);
            }
        }
    }

    /**
     * Queues the command; it runs on the main thread when the commands before it have finished. A full queue refuses
     * it with COMMAND_QUEUE_TOO_BIG. Null settings mean the defaults.
     */
    public void executeOtaCommand(OtaCommandType commandType, ChaynsVehicleBooking booking, OtaCommandSettings commandSettings, BleCommandCallback callback) {
        Command command = new Command(commandType, booking, commandSettings != null ? commandSettings : OtaCommandSettings.getDefault(), callback);
        boolean refused;
        boolean runNow;
        synchronized (commandQueue) {
            refused = commandQueue.size() >= otaAppConfig.getMaxSizeCommandQueue();
            if (!refused) {
                commandQueue.add(command);
            }
            runNow = commandQueue.size() == 1;
        }
        if (refused) {
            OtaLog.w(TAG, "executeOtaCommand -- command queue too big", "commandType: " + commandType.name() + ", maxSizeCommandQueue: " + otaAppConfig.getMaxSizeCommandQueue());
            callback.onHttpError(OtaHttpError.COMMAND_QUEUE_TOO_BIG, null, null, null);
        } else if (runNow) {
            mainHandler.post(command::run);
        }
    }

    private void commandFinished(Command command) {
        Command next;
        synchronized (commandQueue) {
            commandQueue.remove(command);
            next = commandQueue.peek();
        }
        if (next != null) {
            next.run();
        }
    }

    /**
     * One command: SDK service, then SDK session, then its own steps; each helper's answer is handed on to the
     * command's callback.
     */
    private class Command implements KeyCreateProgressCallback, OtaKeyEnableCallback, OtaEndKeyCallback, OtaBleScanCallback,
            OtaBleConnectProgressCallback, BleDisconnectCallback, OtaVehicleCommandCallback {
        private final OtaCommandType type;
        private final ChaynsVehicleBooking booking;
        private final OtaCommandSettings settings;
        private final BleCommandCallback callback;
        private boolean finished = false;

        Command(OtaCommandType type, ChaynsVehicleBooking booking, OtaCommandSettings settings, BleCommandCallback callback) {
            this.type = type;
            this.booking = booking;
            this.settings = settings;
            this.callback = callback;
        }

        void run() {
            OtaLog.d(TAG, "run command " + type.name(), booking != null ? booking.getLogString() : "");
            initializeSdk(new OtaSdkInitializationCallback() {
                @Override
                public void onInitialized(boolean isInitialized) {
                    callback.onSdkServiceInitialized(isInitialized);
                    afterInitialization();
                }

                @Override
                public void onError(ComponentName name, Exception cause) {
                    onHttpError(OtaHttpError.SDK_INITIALIZATION_ERROR, null, null, cause);
                }
            });
        }

        private void afterInitialization() {
            switch (type) {
                case SDK_INITIALIZATION:
                    finish();
                    break;
                case STOP_SEARCH_VEHICLE:
                    boolean scanning = otaKeyBleConnection.getBluetoothState() == OtaConnectionState.SCANNING;
                    try {
                        otaKeyBleConnection.stopScanning();
                        callback.onScanStopped(!scanning);
                        finish();
                    } catch (Exception e) {
                        onBleError(OtaBleError.BLE_STOP_SCAN_ERROR, BleError.INTERNAL_ERROR, e);
                    }
                    break;
                case DISCONNECT:
                    otaKeyBleConnection.disconnect(this);
                    break;
                case GET_CURRENT_VEHICLE:
                    CurrentVehicle currentVehicle = new CurrentVehicle();
                    currentVehicle.setConnectionState(otaKeyBleConnection.getBluetoothState());
                    try {
                        currentVehicle.setVehicleKey(OtaVehicleKey.parse(otaKeyManager.getUsedKey()));
                    } catch (Exception e) {
                        onHttpError(OtaHttpError.GET_USED_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
                        break;
                    }
                    callback.onGetCurrentVehicle(currentVehicle);
                    finish();
                    break;
                case RESET_SDK:
                    resetSDK();
                    callback.onResetSdk();
                    finish();
                    break;
                default:
                    otaKeyCore.authenticateSDK(new AuthenticatedCallback() {
                        @Override
                        public void onAuthenticated(boolean isAuth) {
                            mainHandler.post(() -> {
                                callback.onSdkAuthenticated(isAuth);
                                afterAuthentication();
                            });
                        }

                        @Override
                        public void onError(HttpStatus responseCode, ApiCode errorCode, Exception e) {
                            onHttpError(OtaHttpError.SDK_AUTHENTIFICATION_ERROR, responseCode, errorCode, e);
                        }
                    });
            }
        }

        private void afterAuthentication() {
            switch (type) {
                case SDK_AUTHENTIFICATION:
                    finish();
                    break;
                case CREATE_KEY:
                    carSharingBackend.checkUserBooking(booking, false, new CheckUserBookingCallback() {
                        @Override
                        public void onAuthenticated(boolean isAuth) {
                            mainHandler.post(() -> {
                                callback.onChaynsUserAuthenticated(isAuth);
                                otaKeyManager.createKeyFromOtaBooking(booking, Command.this);
                            });
                        }

                        @Override
                        public void onError(OtaHttpError otaHttpError, HttpStatus responseCode, ApiCode errorCode, Exception e) {
                            onHttpError(otaHttpError, responseCode, errorCode, e);
                        }
                    });
                    break;
                case ENABLE_KEY:
                    try {
                        OtaVehicleKey key = otaKeyManager.getExistingKeyFromSDK(booking);
                        if (key == null) {
                            onHttpError(OtaHttpError.ENABLE_KEY_ERROR, HttpStatus.HTTP_NOT_FOUND, null, null);
                        } else {
                            otaKeyManager.enableKey(key, booking, this);
                        }
                    } catch (Exception e) {
                        onHttpError(OtaHttpError.ENABLE_KEY_ERROR, null, ApiCode.ERROR_EXCEPTION, e);
                    }
                    break;
                case END_KEY:
                    otaKeyManager.endKey(booking != null ? booking.getId() : null, this);
                    break;
                case START_SEARCH_VEHICLE:
                    otaKeyBleConnection.registerBleEvents();
                    callback.onScanStarted(otaKeyBleConnection.getBluetoothState() == OtaConnectionState.SCANNING);
                    otaKeyBleConnection.startScanning(settings, this);
                    break;
                default:
                    // CONNECT and the vehicle commands, which connect first
                    otaKeyBleConnection.registerBleEvents();
                    otaKeyBleConnection.connect(settings, this);
            }
        }

        private void sendVehicleCommand() {
            switch (type) {
                case UNLOCK_DOORS_ENABLE_ENGINE:
                    otaKeyBleConnection.unlockDoors(false, true, this);
                    break;
                case UNLOCK_DOORS_DISABLE_ENGINE:
                    otaKeyBleConnection.unlockDoors(false, false, this);
                    break;
                case LOCK_DOORS:
                    otaKeyBleConnection.lockDoors(false, this);
                    break;
                case ENABLE_ENGINE:
                    otaKeyBleConnection.enableEngine(false, this);
                    break;
                case DISABLE_ENGINE:
                    otaKeyBleConnection.disableEngine(false, this);
                    break;
                case UNNAMED_ACTION_ONE:
                    otaKeyBleConnection.unnamedActionOne(false, this);
                    break;
                case UNNAMED_ACTION_TWO:
                    otaKeyBleConnection.unnamedActionTwo(false, this);
                    break;
                case UNNAMED_ACTION_THREE:
                    otaKeyBleConnection.unnamedActionThree(false, this);
                    break;
                case UNNAMED_ACTION_FOUR:
                    otaKeyBleConnection.unnamedActionFour(false, this);
                    break;
                case UNNAMED_ACTION_FIVE:
                    otaKeyBleConnection.unnamedActionFive(false, this);
                    break;
                case UNNAMED_ACTION_SIX:
                    otaKeyBleConnection.unnamedActionSix(false, this);
                    break;
                default:
                    // CONNECT: the vehicle data only when the settings ask for it
                    if (type == OtaCommandType.GET_VEHICLE_DATA || settings.isRequestVehicleData()) {
                        otaKeyBleConnection.getVehicleData(this);
                    } else {
                        finish();
                    }
            }
        }

        /**
         * Closes the command once; answers arriving later still reach the callback.
         */
        private void finish() {
            synchronized (this) {
                if (finished) {
                    return;
                }
                finished = true;
            }
            mainHandler.post(() -> {
                callback.onExecutionFinished();
                commandFinished(this);
            });
        }

        @Override
        public void onCreatedKey(OtaKey otaKey, boolean isAlreadyCreated, boolean fromUpdate) {
            callback.onKeyCreated(otaKey, isAlreadyCreated, fromUpdate);
            finish();
        }

        @Override
        public void onEnableKey(OtaKey key, boolean isAlreadyEnabled) {
            callback.onKeyEnabled(key, isAlreadyEnabled);
            finish();
        }

        @Override
        public void onKeyEnded(OtaKey key, boolean isAlreadyEnded) {
            callback.onKeyEnded(key, isAlreadyEnded);
            if (type == OtaCommandType.END_KEY) {
                finish();
            }
        }

        @Override
        public void onHttpError(OtaHttpError error, HttpStatus responseCode, ApiCode errorCode, Exception e) {
            callback.onHttpError(error, responseCode, errorCode, e);
            finish();
        }

        @Override
        public void onBleError(OtaBleError error, BleError errorCode, Exception e) {
            callback.onBleError(error, errorCode, e);
            finish();
        }

        @Override
        public void onDeviceFound() {
            callback.onVehicleFound();
            finish();
        }

        @Override
        public void onScanStarted(boolean isScanning) {
            callback.onScanStarted(isScanning);
        }

        @Override
        public boolean onVehicleFound() {
            callback.onVehicleFound();
            return !finished;
        }

        @Override
        public void onConnecting() {
            callback.onConnecting();
        }

        @Override
        public void onConnected(boolean isConnected) {
            callback.onConnected(isConnected);
            if (!finished) {
                sendVehicleCommand();
            }
        }

        @Override
        public void onDisconnecting() {
            callback.onDisconnecting();
        }

        @Override
        public void onDisconnected(boolean isDisconnected) {
            callback.onDisconnected(isDisconnected);
            finish();
        }

        @Override
        public void onCommandSent() {
            callback.onCommandSent();
        }

        @Override
        public void onCommandExecuted() {
            callback.onCommandExecuted();
        }

        @Override
        public void onCommandPerformed(boolean isPerformed) {
            callback.onCommandPerformed(isPerformed);
            finish();
        }

        @Override
        public boolean onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
            return callback.onVehicleDataUpdated(otaVehicleData);
        }

        @Override
        public void onVehicleDataSync() {
            callback.onVehicleDataSync();
        }

        @Override
        public void onLastVehicleDataUpdated(OtaLastVehicleData lastVehicleData) {
            callback.onLastVehicleDataUpdated(lastVehicleData);
        }
    }
}
