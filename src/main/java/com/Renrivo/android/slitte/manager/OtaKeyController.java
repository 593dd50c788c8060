/*
 * Bridges a chayns OTA command call to the OtaApp SDK base class and streams each SDK progress
 * event back to the caller. getINSTANCE hands out one shared controller. Its constructor sets up
 * the SDK with a sandbox config of default URLs and a command queue size of 3, and registers the
 * controller as BLE listener and as receiver of SDK logs. executeOtaCommand maps the incoming
 * command index, booking and settings onto SDK types, swaps the SDK config when the settings ask
 * for values other than those defaults, then runs the command with an anonymous
 * BleCommandCallback. That callback turns each SDK event into an OtaCommandResult holding the
 * command's numeric value, an event payload and a return type, and passes it to the caller's
 * Callback.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Notification;

import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.labs.callebex.Enums.OtaBleError;
import com.Renrivo.labs.callebex.Enums.OtaCommandType;
import com.Renrivo.labs.callebex.Enums.OtaConnectionState;
import com.Renrivo.labs.callebex.Enums.OtaHttpError;
import com.Renrivo.labs.callebex.Interfaces.BleCommandCallback;
import com.Renrivo.labs.callebex.Interfaces.OtaBleListener;
import com.Renrivo.labs.callebex.Interfaces.OtaLogCallback;
import com.Renrivo.labs.callebex.Models.ChaynsVehicleBooking;
import com.Renrivo.labs.callebex.Models.CurrentVehicle;
import com.Renrivo.labs.callebex.Models.OtaAppConfig;
import com.Renrivo.labs.callebex.Models.OtaCommandSettings;
import com.Renrivo.labs.callebex.CalleBex.OtaApp;
import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.api.enumerator.Url;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaLastVehicleData;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicleData;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

public class OtaKeyController extends OtaApp implements OtaBleListener, OtaNotificationInterface, OtaLogCallback {
    private static final String TAG = "OtaKeyController";
    /**
     * Shared instance; created lazily by getINSTANCE and also overwritten by the constructor.
     */
    private static OtaKeyController INSTANCE = null;

    /**
     * Returns the shared controller, building it on the first call; later calls return the same
     * object unless another constructor call has replaced it.
     */
    public static OtaKeyController getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new OtaKeyController();
        }
        return INSTANCE;
    }

    /**
     * Configures the base SDK with the application context and a sandbox OtaAppConfig holding the
     * default authenticate URL, the default validate-booking URL and a max command queue size of
     * 3. executeOtaCommand repeats these same defaults as its baseline when it compares settings.
     * Registering this object as BLE listener and log callback routes BLE state changes and SDK
     * logs to onBluetoothStateChanged and onLog below.
     */
    public OtaKeyController() {
        super(SlitteApp.Companion.getAppContext(),
                new OtaAppConfig(Url.SANDBOX, "https://backend.example/OTAKeyDataBackend/v1.0/OTAKey/accessDevice/authenticate", "https://backend.example/OTAKeyDataBackend/v1.0/OTAKey/booking/check", 3));
        setBleListener(this);
        enableOtaSdkLogs(this);
        // Any direct construction replaces the shared instance, so getINSTANCE afterwards returns
        // the newest controller.
        INSTANCE = this;
    }

    /**
     * Notification hooks of OtaNotificationInterface: the setter discards what it is given and the
     * getter always returns null.
     */
    @Override
    public void setNotification(Notification notification) {
    }

    @Override
    public Notification getNotification() {
        return null;
    }

    @Override
    public void onActionPerformed(OtaOperation otaOperation, OtaState otaState) {
        // Only logs the operation name and state; nothing is passed on to command callbacks.
        Log.d(TAG, "onActionPerformed", new LogData().add("otaOperation", otaOperation.name()).add("otaState", otaState));
    }

    /**
     * This group of overrides only delegates to OtaApp without adding behavior, keeping the SDK's
     * permission, initialization, teardown and progress checks reachable through this class.
     */
    @Override public String[] getRequiredPermissions() {
        return super.getRequiredPermissions();
    }

    @Override public boolean allPermissionGranted() {
        return super.allPermissionGranted();
    }

    @Override public boolean isOtaPermissionResult(int requestCode) {
        return super.isOtaPermissionResult(requestCode);
    }

    @Override public boolean isSdkInitialized() {
        return super.isSdkInitialized();
    }

    @Override public boolean isSdkAuthenticated() {
        return super.isSdkAuthenticated();
    }

    @Override public boolean destroyOtaApp() {
        return super.destroyOtaApp();
    }

    @Override public boolean isOperationInProgress() {
        return super.isOperationInProgress();
    }

    @Override public void setBleListener(OtaBleListener otaBleListener) {
        super.setBleListener(otaBleListener);
    }

    /**
     * Adapts a chayns booking to the SDK booking type by copying the id, the vehicle id, and the
     * begin and end timestamps in milliseconds, then attaching the given auth key as access token;
     * executeOtaCommand passes the current login token here.
     */
    class ChaynsVehicleBookingCast extends ChaynsVehicleBooking {
        public ChaynsVehicleBookingCast(OtaSendCommandCall.OtaVehicleBooking booking, String authKey) {
            super(booking.getId(), booking.getVehicleId(), booking.getBeginTimestampMs(), booking.getEndTimestampMs());
            setTobitAccessToken(authKey);
        }
    }

    class ChaynsOtaCommandSettings extends OtaCommandSettings {

        /**
         * Copies the request-vehicle-data flag, the connected-notification flag, and the scan and
         * connect timeouts in milliseconds from the chayns settings; the fifth constructor
         * argument is always true whatever the input.
         */
        public ChaynsOtaCommandSettings(OtaSendCommandCall.OtaSettings settings) {
            super(settings.isRequestVehicleData(), settings.isShowNotificationIconOnConnected(), settings.getScanTimeoutMs(), settings.getConnectTimeoutMs(), true);
        }

    }

    /**
     * Triggers an Ota action and reports every step of it to the callback.
     * If the settings contain an sdk config that differs from the defaults,
     * the Ota app config is replaced before the command is executed.
     *
     * @param commandType       Index of the command in {@link OtaCommandType}.
     * @param vehicleBooking    for authenticate
     * @param settings          optional settings containing the sdk config
     * @param callback          receives the results of the command
     */
    public void executeOtaCommand(Integer commandType, OtaSendCommandCall.OtaVehicleBooking vehicleBooking, OtaSendCommandCall.OtaSettings settings, Callback<OtaSendCommandCall.OtaCommandResult> callback){
        // Valid indices run from 0 to the number of OtaCommandType values minus one. An index
        // equal to or above that count returns at once without reporting anything, because this
        // check runs before the callback is examined.
        if (commandType > OtaCommandType.values().length - 1) {
            return;
        }

        // A null callback is replaced by a no-op one and the method re-enters itself, so the code
        // below calls callback without null checks; the recursion stops after one step because the
        // replacement is never null.
        if (callback == null) {
            executeOtaCommand(commandType, vehicleBooking, settings, new Callback<OtaSendCommandCall.OtaCommandResult>() {
                @Override public void callback(OtaSendCommandCall.OtaCommandResult result) {
                }
            });
            return;
        }

        // The index selects the enum constant by position; results later report
        // otaCommandType.getNumVal(), which the shown code does not tie to this index.
        OtaCommandType otaCommandType = OtaCommandType.values()[commandType];
        ChaynsVehicleBooking chaynsVehicleBooking = null;
        // Without a booking the SDK receives null. The login token is read at call time, so each
        // command carries the token that was current when it was issued.
        if(vehicleBooking != null) {
            chaynsVehicleBooking = new ChaynsVehicleBookingCast(vehicleBooking, LoginManager.Companion.getInstance().getCurrentToken());
        }
        if(settings != null) {
            // The sdk config is compared against the constructor's defaults, not against the
            // config currently set; only a difference from those defaults installs a new
            // OtaAppConfig. Example: one call with productionEnvironment true installs PRODUCTION.
            // A later call with productionEnvironment false and everything else default changes
            // nothing, so PRODUCTION stays in effect.
            if(settings.getSdkConfig() != null) {
                boolean needSdkRestart = false;
                Url otaUrl = Url.SANDBOX;
                String authenticateUrl = "https://backend.example/OTAKeyDataBackend/v1.0/OTAKey/accessDevice/authenticate";
                String validateUrl = "https://backend.example/OTAKeyDataBackend/v1.0/OTAKey/booking/check";
                Integer maxCmdQueueSize = 3;

                // Null and false both keep the sandbox URL; only an explicit true switches to
                // production.
                if(settings.getSdkConfig().getProductionEnvironment() != null && settings.getSdkConfig().getProductionEnvironment()) {
                    otaUrl = Url.PRODUCTION;
                    needSdkRestart = true;
                }

                // URL comparisons ignore case, so a URL that differs from the default only in
                // letter case counts as unchanged and the default is kept.
                if(settings.getSdkConfig().getAuthenticateSdkUrl() != null && !settings.getSdkConfig().getAuthenticateSdkUrl().equalsIgnoreCase(authenticateUrl)) {
                    needSdkRestart = true;
                    authenticateUrl = settings.getSdkConfig().getAuthenticateSdkUrl();
                }

                if(settings.getSdkConfig().getValidateBookingUrl() != null && !settings.getSdkConfig().getValidateBookingUrl().equalsIgnoreCase(validateUrl)) {
                    needSdkRestart = true;
                    validateUrl = settings.getSdkConfig().getValidateBookingUrl();
                }

                // A queue size counts only when it is set, positive and different from 3. Example:
                // 5 sets the flag and replaces 3, while 0 or -1 is ignored and 3 stays.
                if(settings.getSdkConfig().getMaxSizeCommandQueue() != null && settings.getSdkConfig().getMaxSizeCommandQueue() > 0 && settings.getSdkConfig().getMaxSizeCommandQueue() != maxCmdQueueSize) {
                    needSdkRestart = true;
                    maxCmdQueueSize = settings.getSdkConfig().getMaxSizeCommandQueue();
                }

                // Every field not overridden keeps its default, so one changed value rebuilds the
                // whole config; for example, only a queue size of 5 yields SANDBOX, both default
                // URLs and 5. The config is replaced before the command below starts, so that
                // command already runs against it.
                if(needSdkRestart){
                    OtaAppConfig otaAppConfig = new OtaAppConfig(otaUrl, authenticateUrl, validateUrl, maxCmdQueueSize);
                    setOtaAppConfig(otaAppConfig);
                }
            }
        }

        // Null settings send null command settings to the SDK. Each callback method below builds a
        // result from the command's numeric value, an event-specific payload (null where the event
        // has none) and the matching CallbackReturnTypes value, forwards it to the caller's
        // callback and logs the event.
        super.executeOtaCommand(otaCommandType, chaynsVehicleBooking, settings != null ? new ChaynsOtaCommandSettings(settings) : null, new BleCommandCallback() {
            @Override public void onSdkServiceInitialized(boolean alreadyInitialized) {
                if(callback != null){
                    // The payload is the alreadyInitialized flag; this event is logged at verbose
                    // level, unlike the debug level used for the other events.
                    OtaSendCommandCall.OtaCommandResult otaCommandResult =
                        new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), alreadyInitialized, OtaSendCommandCall.CallbackReturnTypes.SdkServiceInitialized.getValue());
                    callback.callback(otaCommandResult);
                }
                Log.v(TAG, "executeOtaCommand --> onSdkServiceInitialized",
                    new LogData().add("commandType", otaCommandType.name()).add("alreadyInitialized", alreadyInitialized));
            }

            @Override public void onSdkAuthenticated(boolean alreadyAuthenticated) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), alreadyAuthenticated, OtaSendCommandCall.CallbackReturnTypes.SdkAuthenticated.getValue());
                callback.callback(otaCommandResult);
                Log.d(TAG, "executeOtaCommand --> onSdkAuthenticated",
                    new LogData().add("commandType", otaCommandType.name()).add("alreadyAuthenticated", alreadyAuthenticated));
            }

            @Override public void onChaynsUserAuthenticated(boolean alreadyAuthenticated) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), alreadyAuthenticated, OtaSendCommandCall.CallbackReturnTypes.ChaynsUserAuthenticated.getValue());
                callback.callback(otaCommandResult);
                Log.d(TAG, "executeOtaCommand --> onChaynsUserAuthenticated",
                    new LogData().add("commandType", otaCommandType.name()).add("alreadyAuthenticated", alreadyAuthenticated));
            }

            @Override
            public void onKeyCreated(OtaKey otaKey, boolean isAlreadyCreated, boolean isEndTimeUpdated) {
                // The key and both flags travel as one ChaynsOtaKeyCreatedObject payload, while
                // the log records only the alreadyCreated flag and the key's external id.
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(),
                        new ChaynsOtaKeyCreatedObject(otaKey, isAlreadyCreated, isEndTimeUpdated),
                        OtaSendCommandCall.CallbackReturnTypes.KeyCreated.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onKeyCreated",
                    new LogData().add("commandType", otaCommandType.name()).add("alreadyCreated", isAlreadyCreated).add("keyExtId", otaKey.getExtId()));
            }

            @Override public void onKeyEnabled(OtaKey otaKey, boolean alreadyEnabled) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(),
                        new ChaynsOtaKeyEnabledObject(otaKey, alreadyEnabled),
                        OtaSendCommandCall.CallbackReturnTypes.KeyEnabled.getValue());
                callback.callback(otaCommandResult);
                Log.d(TAG, "executeOtaCommand --> onKeyEnabled", new LogData().add("commandType", otaCommandType.name())
                    .add("alreadyEnabled", alreadyEnabled).add("keyExtId", otaKey.getExtId()));
            }

            // Each already-style flag the SDK passes becomes the payload itself, so the caller
            // receives a plain boolean for scan start, connect, scan stop and disconnect events.
            @Override public void onScanStarted(boolean alreadyStarted) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), alreadyStarted, OtaSendCommandCall.CallbackReturnTypes.ScanStarted.getValue());
                callback.callback(otaCommandResult);
                Log.d(TAG, "executeOtaCommand --> onScanStarted",
                    new LogData().add("commandType", otaCommandType.name()).add("alreadyStarted", alreadyStarted));
            }

            // Events without data, like this one, send a null payload.
            @Override public void onVehicleFound() {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.VehicleFound.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onVehicleFound",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            @Override public void onConnecting() {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.Connecting.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onConnecting",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            @Override public void onConnected(boolean alreadyConnected) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), alreadyConnected, OtaSendCommandCall.CallbackReturnTypes.Connected.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onConnected", new LogData().add("commandType", otaCommandType.name())
                    .add("alreadyConnected", alreadyConnected));
            }

            @Override public void onCommandSent() {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.CommandSent.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onCommandSent",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            @Override public void onCommandExecuted() {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.CommandExecuted.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onCommandExecuted",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            // The SDK's success flag is the payload, so the caller reads the command outcome from
            // a boolean.
            @Override public void onCommandPerformed(boolean success) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), success, OtaSendCommandCall.CallbackReturnTypes.CommandPerformed.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onCommandPerformed", new LogData().add("commandType", otaCommandType.name())
                    .add("success", success));
            }

            @Override public void onExecutionFinished() {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.ExecutionFinished.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onExecutionFinished",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            // Forwards the vehicle data as payload and returns true to the SDK after reporting.
            @Override public boolean onVehicleDataUpdated(OtaVehicleData otaVehicleData) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), otaVehicleData, OtaSendCommandCall.CallbackReturnTypes.VehicleDataUpdated.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onVehicleDataUpdated",
                    new LogData().add("commandType", otaCommandType.name()));
                return true;
            }

            @Override
            public void onLastVehicleDataUpdated(OtaLastVehicleData otaLastVehicleData) {
                // Reported with the same VehicleDataUpdated return type as onVehicleDataUpdated;
                // the payload here is OtaLastVehicleData instead of OtaVehicleData.
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), otaLastVehicleData, OtaSendCommandCall.CallbackReturnTypes.VehicleDataUpdated.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onLastVehicleDataUpdated",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            @Override public void onVehicleDataSync() {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.VehicleDataSync.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onVehicleDataSync",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            @Override public void onScanStopped(boolean alreadyStopped) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), alreadyStopped, OtaSendCommandCall.CallbackReturnTypes.ScanStopped.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onScanStopped", new LogData().add("commandType", otaCommandType.name())
                    .add("alreadyStopped", alreadyStopped));
            }

            @Override public void onDisconnecting() {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.Disconnecting.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onDisconnecting",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            @Override public void onDisconnected(boolean alreadyDisconnected) {
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), alreadyDisconnected, OtaSendCommandCall.CallbackReturnTypes.Disconnected.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onDisconnecting", new LogData().add("commandType", otaCommandType.name())
                    .add("alreadyDisconnected", alreadyDisconnected));
            }

            @Override public void onKeyEnded(OtaKey otaKey, boolean alreadyEnded) {
                // The key and its alreadyEnded flag are wrapped together in
                // ChaynsOtaKeyEndedObject.
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(),
                        new ChaynsOtaKeyEndedObject(otaKey, alreadyEnded), OtaSendCommandCall.CallbackReturnTypes.KeyEnded.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onKeyEnded", new LogData().add("commandType", otaCommandType.name())
                    .add("alreadyEnded", alreadyEnded));
            }


            @Override
            public void onHttpError(OtaHttpError otaHttpError, HttpStatus httpStatus, ApiCode apiCode, Exception e) {
                // Bundles the error type, HTTP status, API code and exception into one payload;
                // the log substitutes an empty string when there is no exception.
                ChaynsOtaHttpError error = new ChaynsOtaHttpError(otaHttpError, httpStatus, apiCode, e);
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(),
                        error, OtaSendCommandCall.CallbackReturnTypes.HttpError.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "sendVehicleCommand onHttpError", new LogData().add("commandType", otaCommandType.name())
                    .add("ErrorType", otaHttpError.name())
                        .add("HttpStatus", httpStatus)
                        .add("ApiCode", apiCode)
                        .add("Exception", e != null ? e.getMessage() : ""));

                // an invalid app id makes the SDK unusable, so it gets reset
                if(apiCode == ApiCode.ERROR_INVALID_AUTH_APP_ID) {
                    // In this case the callback gets two results in order: the HttpError result
                    // above, then a ResetSDK result with null payload after resetSDK has run.
                    resetSDK();
                    OtaSendCommandCall.OtaCommandResult resetCommandResult =
                        new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.ResetSDK.getValue());
                    callback.callback(resetCommandResult);;
                }
            }

            @Override public void onBleError(OtaBleError otaBleError, BleError bleError, Exception e) {
                // Unlike most events, this one is logged before the error result is sent to the
                // callback.
                Log.d(TAG, "sendVehicleCommand onBleError", new LogData().add("commandType", otaCommandType.name())
                    .add("ErrorType", otaBleError.name())
                    .add("BleError", bleError)
                    .add("Exception", e != null ? e.getMessage() : ""));

                ChaynsBleError error = new ChaynsBleError(otaBleError, bleError, e);
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(),
                        error, OtaSendCommandCall.CallbackReturnTypes.BleError.getValue());
                callback.callback(otaCommandResult);;
            }

            @Override public void onResetSdk() {
                // Sends a ResetSDK result with null payload, the same return type used after the
                // invalid app id case in onHttpError.
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), null, OtaSendCommandCall.CallbackReturnTypes.ResetSDK.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onGetCurrentVehicle",
                    new LogData().add("commandType", otaCommandType.name()));
            }

            @Override public void onGetCurrentVehicle(CurrentVehicle currentVehicle) {
                // Forwards the CurrentVehicle object from the SDK as payload.
                OtaSendCommandCall.OtaCommandResult otaCommandResult =
                    new OtaSendCommandCall.OtaCommandResult(otaCommandType.getNumVal(), currentVehicle, OtaSendCommandCall.CallbackReturnTypes.GetCurrentVehicle.getValue());
                callback.callback(otaCommandResult);;
                Log.d(TAG, "executeOtaCommand --> onGetCurrentVehicle",
                    new LogData().add("commandType", otaCommandType.name()));
            }
        });
    }

    /**
     * BLE state changes reach this listener but are ignored; command progress is reported through
     * the per-command callbacks instead.
     */
    @Override public void onBluetoothStateChanged(OtaConnectionState newStatus, OtaConnectionState oldStatus) {
    }

    @Override
    public void onLog(int level, String tag, String message, Throwable throwable) {
        // only SDK logs of level ERROR and above are forwarded
        if (level < android.util.Log.ERROR) {
            return;
        }

        // Forwarded entries keep the SDK level as custom_number and the SDK tag as custom_text,
        // while the message itself is logged under this class's tag.
        LogData logData = new LogData();
        logData.add("custom_number", level);
        logData.add("custom_text", tag);

        // Both branches log at warning level; the throwable is passed along only when present.
        if (throwable == null) {
            com.renrivo.javaLogger.Log.w(TAG, message, logData);
        } else {
            com.renrivo.javaLogger.Log.w(TAG, throwable, message, logData);
        }
    }

    /**
     * Payload for HttpError results; its fields are set once in the constructor and no accessors
     * are declared here.
     */
    static class ChaynsOtaHttpError {
        private OtaHttpError errorType;
        private HttpStatus httpStatus;
        private ApiCode apiCode;
        private Exception exception;

        public ChaynsOtaHttpError(OtaHttpError errorType, HttpStatus httpStatus, ApiCode apiCode,
            Exception exception) {
            this.errorType = errorType;
            this.httpStatus = httpStatus;
            this.apiCode = apiCode;
            this.exception = exception;
        }
    }

    /**
     * Payload for BleError results, holding the SDK error type, the BLE error and any exception.
     */
    static class ChaynsBleError {
        private OtaBleError errorType;
        private BleError bleError;
        private Exception exception;

        public ChaynsBleError(OtaBleError errorType, BleError bleError,
            Exception exception) {
            this.errorType = errorType;
            this.bleError = bleError;
            this.exception = exception;
        }
    }

    /**
     * Payload for KeyEnded results, pairing the key with its alreadyEnded flag.
     */
    static class ChaynsOtaKeyEndedObject {
        private OtaKey key;
        private boolean alreadyEnded;

        // Constructor
        public ChaynsOtaKeyEndedObject(OtaKey key, boolean alreadyEnded) {
            this.key = key;
            this.alreadyEnded = alreadyEnded;
        }
    }

    /**
     * Payload for KeyEnabled results, pairing the key with its alreadyEnabled flag.
     */
    static class ChaynsOtaKeyEnabledObject {
        private OtaKey key;
        private boolean alreadyEnabled;

        // Constructor
        public ChaynsOtaKeyEnabledObject(OtaKey key, boolean alreadyEnabled) {
            this.key = key;
            this.alreadyEnabled = alreadyEnabled;
        }
    }

    /**
     * Payload for KeyCreated results; endTimeUpdated comes straight from the flag the SDK passes
     * to onKeyCreated.
     */
    static class ChaynsOtaKeyCreatedObject {
        private OtaKey key;
       private boolean alreadyCreated;
        private boolean endTimeUpdated;

        // Constructor
        public ChaynsOtaKeyCreatedObject(OtaKey key, boolean alreadyCreated, boolean endTimeUpdated) {
            this.key = key;
            this.alreadyCreated = alreadyCreated;
            this.endTimeUpdated = endTimeUpdated;
        }
    }
}
