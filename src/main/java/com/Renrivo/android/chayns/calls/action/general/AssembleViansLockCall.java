package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * The Vians lock assembly call: the lock to assemble and its answer (a stream: created keys, then
 * the BLE progress).
 */
public class AssembleViansLockCall extends BaseChaynsCall {
    private String callingCode, lockId, lockName;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bleDevicesFactory(requestHandler).assembleViansLock(required(callingCode, "callingCode"), required(lockId, "lockId"),
                required(lockName, "lockName"), answer());
    }

    public static class AssembleViansLockResult {
        private String unlockKey, authKey;
        private int progressType;
        private BleLockException lockException;

        public String getUnlockKey() { return unlockKey; }
        public void setUnlockKey(String unlockKey) { this.unlockKey = unlockKey; }
        public String getAuthKey() { return authKey; }
        public void setAuthKey(String authKey) { this.authKey = authKey; }
        public int getProgressType() { return progressType; }
        public void setProgressType(int progressType) { this.progressType = progressType; }
        public BleLockException getLockException() { return lockException; }
        public void setLockException(BleLockException lockException) { this.lockException = lockException; }

        public enum ProgressType {
            LOCK_CREATED(0), SEARCHING(1), FOUND(2), CONNECTING(3), CONNECTED(4), COMMAND_EXECUTED(5), ERROR(6);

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

            public int getExceptionType() { return exceptionType; }
            public String getMessage() { return message; }
        }
    }
}
