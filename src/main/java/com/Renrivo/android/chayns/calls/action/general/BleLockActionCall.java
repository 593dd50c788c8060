package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

import java.util.ArrayList;

/**
 * The BLE lock action call's data: settings, booking and actions the page sends, and the lock
 * states reported back (a stream).
 */
public class BleLockActionCall extends BaseChaynsCall {
    private BleLockSettings settings;
    private BleLockBooking booking;
    private BleLockActions actions;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bleDevicesFactory(requestHandler).sendBleLockAction(settings, booking, actions, answer());
    }

    public static class BleLockSettings {
        private String validateBookingUrl;
        private Integer onlineAuthTimeoutMs, scanTimeoutMs, connectTimeoutMs, actionTimeoutMs, actionPauseMs, maxCommandQueueSize;
        private Integer scanMode, matchMode;
        private Boolean forceAuthRequest;

        public String getValidateBookingUrl() { return validateBookingUrl; }
        public Integer getOnlineAuthTimeoutMs() { return onlineAuthTimeoutMs; }
        public Integer getScanTimeoutMs() { return scanTimeoutMs; }
        public Integer getConnectTimeoutMs() { return connectTimeoutMs; }
        public Integer getActionTimeoutMs() { return actionTimeoutMs; }
        public Integer getActionPauseMs() { return actionPauseMs; }
        public Integer getMaxCommandQueueSize() { return maxCommandQueueSize; }
        public Integer getScanMode() { return scanMode; }
        public Integer getMatchMode() { return matchMode; }
        public Boolean getForceAuthRequest() { return forceAuthRequest; }
    }

    public static class BleLockBooking {
        private String id, lockId, lockName;
        private Integer lockType;
        private long beginTimestampMs, endTimestampMs;

        public String getId() { return id; }
        public String getLockId() { return lockId; }
        public String getLockName() { return lockName; }
        public Integer getLockType() { return lockType; }
        public long getBeginTimestampMs() { return beginTimestampMs; }
        public long getEndTimestampMs() { return endTimestampMs; }
    }

    public static class BleLockActions {
        private Boolean requestStatus, unlock, setHardwareButtonActive, setAutoUnlockOnLowBattery, disconnect;
        private String bleAuthPassword, bleAdminKey, newBleAuthPassword, newBleName, newBleAdminKey;
        private Integer newUnlockTime;

        public Boolean getRequestStatus() { return requestStatus; }
        public Boolean getUnlock() { return unlock; }
        public Boolean getSetHardwareButtonActive() { return setHardwareButtonActive; }
        public Boolean getSetAutoUnlockOnLowBattery() { return setAutoUnlockOnLowBattery; }
        public Boolean getDisconnect() { return disconnect; }
        public String getBleAuthPassword() { return bleAuthPassword; }
        public String getBleAdminKey() { return bleAdminKey; }
        public String getNewBleAuthPassword() { return newBleAuthPassword; }
        public String getNewBleName() { return newBleName; }
        public String getNewBleAdminKey() { return newBleAdminKey; }
        public Integer getNewUnlockTime() { return newUnlockTime; }
    }

    /** One lock's state: PsLock fields or Omni fields, as the lock reports them. */
    public static class BleLockInfos {
        private String lockName, lockId;
        private Boolean unlocked, thingLocked, authOk, autoUnlockOnLowBattery, unlockModeBleOnly, antiTheftModeAuto;
        private Number batVal, unlockDuration, batVoltage, vendorLockType;
        private Integer errorCode;
        private Object firmwareVersion, revision;

        public void setLockName(String lockName) { this.lockName = lockName; }
        public void setLockId(String lockId) { this.lockId = lockId; }
        public void setUnlocked(Boolean unlocked) { this.unlocked = unlocked; }
        public void setThingLocked(Boolean thingLocked) { this.thingLocked = thingLocked; }
        public void setAuthOk(Boolean authOk) { this.authOk = authOk; }
        public void setAutoUnlockOnLowBattery(Boolean value) { this.autoUnlockOnLowBattery = value; }
        public void setUnlockModeBleOnly(Boolean unlockModeBleOnly) { this.unlockModeBleOnly = unlockModeBleOnly; }
        public void setAntiTheftModeAuto(Boolean antiTheftModeAuto) { this.antiTheftModeAuto = antiTheftModeAuto; }
        public void setBatVal(Number batVal) { this.batVal = batVal; }
        public void setUnlockDuration(Number unlockDuration) { this.unlockDuration = unlockDuration; }
        public void setBatVoltage(Number batVoltage) { this.batVoltage = batVoltage; }
        public void setVendorLockType(Number vendorLockType) { this.vendorLockType = vendorLockType; }
        public void setErrorCode(Integer errorCode) { this.errorCode = errorCode; }
        public void setFirmwareVersion(Object firmwareVersion) { this.firmwareVersion = firmwareVersion; }
        public void setRevision(Object revision) { this.revision = revision; }
    }

    public static class BleLockActionResult {
        private final ArrayList<BleLockInfos> lockInfos;
        private final Boolean isConnected;
        private final int progressType;
        private final BleLockException exception;

        public BleLockActionResult(ArrayList<BleLockInfos> lockInfos, Boolean isConnected, ProgressType progressType, BleLockException exception) {
            this.lockInfos = lockInfos;
            this.isConnected = isConnected;
            this.progressType = progressType.getValue();
            this.exception = exception;
        }

        public enum ProgressType {
            CONNECTED(0), SEARCHING(1), COMMAND_EXECUTED(2), ERROR(3), CONNECTING(4), FOUND(5);

            private final int value;

            ProgressType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        public static class BleLockException {
            private final int exceptionType;
            private final String message;

            public BleLockException(int exceptionType, String message) {
                this.exceptionType = exceptionType;
                this.message = message;
            }
        }
    }
}
