/*
 * Turns a web-call request for a Bluetooth lock action into a device-control command and streams
 * its progress back as lock results. The booking's lock type picks the PsLock or Omni module. The
 * settings become command timeouts and modes, and the actions become module-specific DeviceAction
 * codes. The command runs through the device-control instance from ChaynsBleDevicesFactory, and
 * each progress event is mapped to a result type with lock infos parsed from the reported devices.
 * A booking with neither lock id nor lock name switches to a multi-device search that reports the
 * whole scan result, and validation failures and caught exceptions reach the caller as ERROR
 * results on the same callback.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActions;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockBooking;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockInfos;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockSettings;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.renrivo.javaLogger.Log;
import com.renrivo.labs.deviceControlLibrary.Device;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.omnilibrary.OmniState.OmniData;
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Apart from the devices factory it keeps no fields, so per-call data lives only in the method
 * parameters and the progress lambda.
 */
class ChaynsBleLockFactory {
    private static final String TAG = ChaynsBleLockFactory.class.getSimpleName();

    /**
     * Values of BleLockBooking.getLockType() that getModuleType accepts; any other value yields no
     * module, and the request is rejected as an invalid lock type.
     */
    private static final int LOCK_TYPE__PSLOCK = 0;
    private static final int LOCK_TYPE__OMNI = 1;

    /**
     * Supplies the device-control instance, which is used both to run commands and to reach the
     * per-module settings.
     */
    private final ChaynsBleDevicesFactory chaynsBleDevicesFactory;

    ChaynsBleLockFactory(ChaynsBleDevicesFactory chaynsBleDevicesFactory) {
        this.chaynsBleDevicesFactory = chaynsBleDevicesFactory;
    }

    /**
     * Validates in a fixed order (booking present, supported lock type, settings, at least one
     * action) and stops at the first failure with a single ERROR result. With a null callback
     * nothing runs at all, because there is nowhere to report. Settings are built before actions,
     * so a rejected booking URL is reported as an unhandled exception even when the actions are
     * empty too.
     */
    void sendBleLockAction(BleLockSettings settings, BleLockBooking booking, BleLockActions actions, Callback<BleLockActionResult> callback) {
        if (callback == null) {
            return;
        }
        try {
            if (booking == null) {
                returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "booking missing."));
                return;
            }

            final ModuleType moduleType = getModuleType(booking.getLockType());
            // The search mode is fixed here and captured by the progress lambda, so every later
            // event of this command is reported the same way.
            final boolean isMultiDeviceSearch = isMultiDeviceSearch(booking);

            if (!isBleLockModule(moduleType)) {
                returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "invalid lock type."));
                return;
            }

            // May throw for a rejected validate-booking URL; the outer catch turns that into an
            // UNHANDLED_EXCEPTION result that carries the exception message.
            DeviceCommandSettings deviceCmdSettings = getBleLockCommandSettings(moduleType, settings);

            DeviceBooking deviceBooking = getBleLockModuleBooking(booking);

            // An empty array comes back when no action field applies to the module, e.g. a PsLock
            // request whose only field is unlock without a password.
            DeviceAction[] onlineActions = getDeviceActions(actions, booking);
            if (onlineActions == null || onlineActions.length <= 0) {
                returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.INVALID_PARAMETER.getNumVal(), "no valid action."));
                return;
            }

            DeviceCommand cmd = new DeviceCommand(moduleType, deviceBooking, deviceCmdSettings, onlineActions);

            // The lambda can be called once per progress event, and each call sends at most one
            // result on the same callback.
            chaynsBleDevicesFactory.getDeviceControlAppInstance().executeCommand(cmd, progress -> {
                if (progress == null) {
                    return;
                }
                try {
                    Log.d(TAG, "executeCommand (module: " + moduleType.toString() + "), progressType" + progress.getProgressType());
                    BleLockActionResult.ProgressType myProgressType;
                    // Only these six event types are forwarded; ON_CONNECTED and
                    // ON_CONNECTION_READY both become CONNECTED, and any other event is dropped
                    // without calling back.
                    switch (progress.getProgressType()) {
                        case ON_CONNECTED:
                        case ON_CONNECTION_READY:
                            myProgressType = BleLockActionResult.ProgressType.CONNECTED;
                            break;
                        case ON_SCAN_STARTED:
                            myProgressType = BleLockActionResult.ProgressType.SEARCHING;
                            break;
                        case ON_COMMAND_FINISHED:
                            myProgressType = BleLockActionResult.ProgressType.COMMAND_EXECUTED;
                            break;
                        case ON_COMMAND_ERROR:
                            myProgressType = BleLockActionResult.ProgressType.ERROR;
                            break;
                        case ON_CONNECTING:
                            myProgressType = BleLockActionResult.ProgressType.CONNECTING;
                            break;
                        case ON_DEVICE_FOUND:
                            myProgressType = BleLockActionResult.ProgressType.FOUND;
                            break;
                        default:
                            return;
                    }

                    // A multi-device search reports every scanned device; otherwise only the
                    // event's own device is wrapped, and a null device there is skipped by the
                    // loop below, leaving an empty list.
                    List<Device> devices = (isMultiDeviceSearch) ?
                            progress.getScanResult() :
                            new ArrayList<>(Collections.singletonList(progress.getDevice()));

                    ArrayList<BleLockInfos> lockInfos = new ArrayList<>();

                    for (Device device : devices) {
                        if (device == null) {
                            continue;
                        }
                        // Devices whose data cannot be parsed for the module come back as null and
                        // are left out, so the list can be shorter than the scan result.
                        BleLockInfos bleLockInfos = parseDeviceData(progress.getModuleType(), device);
                        if (bleLockInfos != null) {
                            lockInfos.add(bleLockInfos);
                        }
                    }

                    // Connection state comes from the event's single device even in a multi-device
                    // search, and counts as connected for CONNECTED or CONNECTION_READY only.
                    boolean isConnected = (progress.getDevice() != null && progress.getDevice().getConnectionState() != null && (progress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTED ||
                            progress.getDevice().getConnectionState() == DeviceConnectionState.CONNECTION_READY));

                    BleLockActionResult.BleLockException bleLockError = null;
                    // An error event without a DeviceException still yields an ERROR result, just
                    // with no error object; when the exception has no message, the exception
                    // type's name is used instead.
                    if (myProgressType == BleLockActionResult.ProgressType.ERROR) {
                        DeviceException deviceException = progress.getDeviceException();
                        if (deviceException != null) {
                            bleLockError = new BleLockActionResult.BleLockException(
                                    deviceException.getExceptionType().getNumVal(),
                                    (deviceException.getMessage() != null) ? deviceException.getMessage() : deviceException.getExceptionType().toString()
                            );
                        }
                    }

                    callback.callback(new BleLockActionResult(lockInfos, isConnected, myProgressType, bleLockError));
                } catch (Exception ex) {
                    // A failure while mapping an event, including a data cast that does not match
                    // the module, is reported as an ERROR result with UNHANDLED_EXCEPTION.
                    returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "exception in chaynsCall progress update: " + ex.getMessage()));
                }
            });
        } catch (Exception ex) {
            returnErrorCallback(callback, new BleLockActionResult.BleLockException(ProgressErrorType.UNHANDLED_EXCEPTION.getNumVal(), "exception in chaynsCall: " + ex.getMessage()));
        }
    }

    // region internal logic

    private ModuleType getModuleType(Integer lockType) {
        // Maps the booking's lock type code: 0 gives PsLock, 1 gives Omni, and null or any other
        // code, such as 2, gives null.
        if (lockType == null) {
            return null;
        }
        switch (lockType) {
            case LOCK_TYPE__PSLOCK:
                return ModuleType.PsLock;
            case LOCK_TYPE__OMNI:
                return ModuleType.Omni;
            default:
                return null;
        }
    }

    /**
     * Catches the null that getModuleType returns for unknown lock types; both supported modules
     * pass.
     */
    private boolean isBleLockModule(ModuleType moduleType) {
        if (moduleType == null) {
            return false;
        }
        return (moduleType == ModuleType.PsLock || moduleType == ModuleType.Omni);
    }

    /**
     * Error results carry no lock list and a null connection flag, so receivers cannot rely on
     * either being set for ERROR.
     */
    private void returnErrorCallback(Callback<BleLockActionResult> callback, BleLockActionResult.BleLockException error) {
        callback.callback(new BleLockActionResult(null, null, BleLockActionResult.ProgressType.ERROR, error));
    }

    /**
     * Starts from fixed defaults and overrides a value only when the matching config field is
     * non-null, so a null config, or one with no fields set, keeps every default.
     */
    private DeviceCommandSettings getBleLockCommandSettings(ModuleType moduleType, BleLockSettings config) throws Exception {
        DeviceCommandSettings cmdSettings = new DeviceCommandSettings(15000, 10000, 10000, 15000, 5, BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 5, false);

        if (config != null) {
            // A non-empty validate-booking URL must be https on a subdomain of the allowed host
            // with a non-empty path. An accepted URL is stored on the module's own settings, not
            // on cmdSettings, while any other non-empty URL aborts the whole request by throwing.
            if (!isNullOrEmpty(config.getValidateBookingUrl())) {
                if (config.getValidateBookingUrl().matches("^https:\\/\\/([^/?#@]+)\\.company\\.example\\/.+")) {
                    chaynsBleDevicesFactory.getDeviceControlAppInstance().getModule(moduleType).getSettings()
                            .setValidateBookingUrl(config.getValidateBookingUrl());
                } else {
                    throw new Exception("invalid authUrl provided.");
                }
            }

            if (config.getOnlineAuthTimeoutMs() != null) {
                cmdSettings.setAuthenticateTimeoutMs(config.getOnlineAuthTimeoutMs());
            }
            if (config.getScanTimeoutMs() != null) {
                cmdSettings.setScanTimeoutMs(config.getScanTimeoutMs());
            }
            if (config.getConnectTimeoutMs() != null) {
                cmdSettings.setConnectTimeoutMs(config.getConnectTimeoutMs());
            }
            if (config.getActionTimeoutMs() != null) {
                cmdSettings.setActionTimeoutMs(config.getActionTimeoutMs());
            }
            if (config.getActionPauseMs() != null) {
                cmdSettings.setActionPauseMs(config.getActionPauseMs());
            }
            if (config.getScanMode() != null) {
                // Scan and match modes arrive as raw values and are converted with the enums'
                // parse methods.
                cmdSettings.setScanMode(BleScanMode.parse(config.getScanMode()));
            }
            if (config.getMatchMode() != null) {
                cmdSettings.setMatchMode(BleMatchMode.parse(config.getMatchMode()));
            }
            if (config.getMaxCommandQueueSize() != null) {
                cmdSettings.setMaxCommandQueueSize(config.getMaxCommandQueueSize());
            }
            if (config.getForceAuthRequest() != null) {
                cmdSettings.setForceAuthentificationRequest(config.getForceAuthRequest());
            }
        }

        return cmdSettings;
    }

    /**
     * The login token is read at the moment of each call, so the command carries whichever token
     * is current then.
     */
    private DeviceBooking getBleLockModuleBooking(BleLockBooking booking) {
        if (booking != null) {
            return new DeviceBooking(
                    booking.getId(),
                    booking.getLockId(),
                    booking.getLockName(),
                    LoginManager.Companion.getInstance().getCurrentToken(),
                    booking.getBeginTimestampMs(),
                    booking.getEndTimestampMs()
            );
        }
        return null;
    }

    /**
     * Returns null for missing actions or an unknown lock type, which the caller reports as no
     * valid action.
     */
    private DeviceAction[] getDeviceActions(BleLockActions lockActions, BleLockBooking lockBooking) {
        if (lockActions == null) {
            return null;
        }

        ModuleType moduleType = getModuleType(lockBooking.getLockType());
        if (moduleType == null) {
            return null;
        }

        // A multi-device search ignores the requested actions and sends one action with code 0 and
        // no string argument; e.g. a booking with empty lock id and name and unlock set to true
        // still gets just that single action.
        if (isMultiDeviceSearch(lockBooking)) {
            return new DeviceAction[]{
                    new DeviceAction(0, (String) null)
            };
        }

        List<DeviceAction> actionList = null;
        if (moduleType == ModuleType.PsLock) {
            actionList = getPsLockModuleActions(lockActions, lockBooking);
        } else if (moduleType == ModuleType.Omni) {
            actionList = getOmniLockModuleActions(lockActions, lockBooking);
        }

        if (actionList != null) {
            return actionList.toArray(new DeviceAction[0]);
        }
        return null;
    }

    /**
     * Builds actions in a fixed order, which becomes the array order handed to DeviceCommand.
     * Unlock needs both a password and an unlock flag; true maps to 0 and false to 1, so a false
     * flag still adds an action here.
     */
    private List<DeviceAction> getPsLockModuleActions(BleLockActions lockActions, BleLockBooking lockBooking) {
        List<DeviceAction> actionList = new ArrayList<>();
        if (lockActions.getRequestStatus() != null && lockActions.getRequestStatus()) {
            actionList.add(new DeviceAction(0, -1));
        }
        if (lockActions.getBleAuthPassword() != null && lockActions.getUnlock() != null) {
            actionList.add(new DeviceAction(300, lockActions.getUnlock() ? 0 : 1, lockActions.getBleAuthPassword()));
        }
        if (lockActions.getBleAdminKey() != null) {
            actionList.add(new DeviceAction(301, lockActions.getBleAdminKey()));
        }
        if (lockActions.getNewBleAuthPassword() != null) {
            actionList.add(new DeviceAction(304, lockActions.getNewBleAuthPassword()));
        }
        if (lockActions.getNewBleName() != null) {
            actionList.add(new DeviceAction(302, lockActions.getNewBleName()));
        }
        if (lockActions.getNewUnlockTime() != null) {
            actionList.add(new DeviceAction(303, lockActions.getNewUnlockTime()));
        }
        if (lockActions.getNewBleAdminKey() != null) {
            actionList.add(new DeviceAction(305, lockActions.getNewBleAdminKey()));
        }
        return actionList;
    }

    /**
     * Unlike PsLock, the password is sent as its own action and unlock is added only when the flag
     * is true, so unlock false adds nothing. Code numbers take other inputs than in the PsLock
     * builder, e.g. 301 carries the admin key there but the auth password here.
     */
    private List<DeviceAction> getOmniLockModuleActions(BleLockActions lockActions, BleLockBooking lockBooking) {
        List<DeviceAction> actionList = new ArrayList<>();
        if (lockActions.getBleAuthPassword() != null) {
            actionList.add(new DeviceAction(301, lockActions.getBleAuthPassword()));
        }
        if (lockActions.getUnlock() != null && lockActions.getUnlock()) {
            actionList.add(new DeviceAction(300, 0));
        }
        if (lockActions.getRequestStatus() != null && lockActions.getRequestStatus()) {
            actionList.add(new DeviceAction(200, -1));
        }
        if (lockActions.getSetHardwareButtonActive() != null) {
            // Boolean settings are sent as 1 for true and 0 for false.
            actionList.add(new DeviceAction(303, (lockActions.getSetHardwareButtonActive()) ? 1 : 0));
        }
        if (lockActions.getSetAutoUnlockOnLowBattery() != null) {
            actionList.add(new DeviceAction(305, (lockActions.getSetAutoUnlockOnLowBattery()) ? 1 : 0));
        }
        if (lockActions.getNewBleAuthPassword() != null) {
            actionList.add(new DeviceAction(302, lockActions.getNewBleAuthPassword()));
        }
        if (lockActions.getDisconnect() != null && lockActions.getDisconnect()) {
            actionList.add(new DeviceAction(2, 1));
        }
        return actionList;
    }

    /**
     * Casts the device data by module type, so the data must match the event's module. Returns
     * null when the data is missing or the module is neither PsLock nor Omni, and the caller then
     * leaves the device out.
     */
    private BleLockInfos parseDeviceData(ModuleType moduleType, Device device) {
        if (device == null) {
            return null;
        }

        BleLockInfos bleLockInfos = new BleLockInfos();
        bleLockInfos.setLockName(device.getName());
        bleLockInfos.setLockId(device.getMac());

        if (moduleType == ModuleType.PsLock) {
            PsLockData psLockData = (PsLockData) device.getData();
            if (psLockData != null) {
                bleLockInfos.setUnlocked(psLockData.isUnlocked());
                bleLockInfos.setBatVal(psLockData.getBatVal());
                bleLockInfos.setUnlockDuration(psLockData.getUnlockDuration());
                // thingLocked is the inverse of the door-opened flag and stays unset when the door
                // state is unknown.
                if (psLockData.isDoorOpened() != null) {
                    bleLockInfos.setThingLocked(!psLockData.isDoorOpened());
                }
                return bleLockInfos;
            }
        } else if (moduleType == ModuleType.Omni) {
            OmniData omniData = (OmniData) device.getData();
            if (omniData != null) {
                bleLockInfos.setAuthOk(omniData.isAuthOk());
                bleLockInfos.setUnlocked(omniData.isUnlocked());
                bleLockInfos.setBatVal(omniData.getBatVal());
                bleLockInfos.setBatVoltage(omniData.getBatVoltage());
                bleLockInfos.setVendorLockType(omniData.getDeviceType());
                if (omniData.getErrorCode() != null) {
                    // byteValue keeps the low 8 bits and the int cast sign-extends, so the code is
                    // reported as a signed value from -128 to 127.
                    bleLockInfos.setErrorCode((int) omniData.getErrorCode().byteValue());
                }
                bleLockInfos.setAutoUnlockOnLowBattery(omniData.getAutoUnlockOnLowBattery());
                bleLockInfos.setFirmwareVersion(omniData.getVersion());
                bleLockInfos.setRevision(omniData.getRevision());
                bleLockInfos.setUnlockModeBleOnly(omniData.getUnlockModeBleOnly());
                bleLockInfos.setAntiTheftModeAuto(omniData.getAntiTheftModeAuto());
                return bleLockInfos;
            }
        }

        return null;
    }

    private static boolean isNullOrEmpty(String val) {
        return val == null || val.length() <= 0;
    }

    /**
     * True only when both lock id and lock name are null or empty; either one alone keeps the
     * single-device mode.
     */
    private static boolean isMultiDeviceSearch(BleLockBooking bleLockBooking) {
        return isNullOrEmpty(bleLockBooking.getLockId()) && isNullOrEmpty(bleLockBooking.getLockName());
    }

    // endregion
}
