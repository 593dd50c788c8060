package com.renrivo.labs.pslocklibrary.PsLockCmd;

import android.os.ParcelUuid;

/**
 * A reply the lock notified on a command's characteristic: [result, unlocked, battery %, unlock duration s (2 bytes
 * big endian), door (0 closed, 1 open, 0xFF unknown)]. Result 0 is ok, any other value a refusal.
 */
public class PsLockNotifiedData {
    public static final int RESULT_OK = 0;
    public static final int RESULT_WRONG_KEY = 1;
    public static final int RESULT_ADMIN_MODE_REQUIRED = 2;
    public static final int FRAME_LENGTH = 6;

    private final ParcelUuid characteristicUuid;
    private final byte[] data;

    public PsLockNotifiedData(ParcelUuid characteristicUuid, byte[] data) {
        this.characteristicUuid = characteristicUuid;
        this.data = data != null ? data : new byte[0];
    }

    public byte[] getData() { return data; }
    public ParcelUuid getCharacteristicUuid() { return characteristicUuid; }

    public PsLockCmdConfig getCmdConfig() {
        return PsLockCmdConfig.byCharacteristicUuid(characteristicUuid);
    }

    /** The decoded frame; null when it is too short. */
    public StateNotifyData getStateNotifyData() {
        if (data.length < FRAME_LENGTH) return null;
        int door = data[5] & 0xFF;
        return new StateNotifyData(data[0] & 0xFF, data[1] == 1, data[2] & 0xFF, ((data[3] & 0xFF) << 8) | (data[4] & 0xFF),
                door == 0xFF ? null : door == 1);
    }

    public static class StateNotifyData {
        public final int result;
        public final boolean unlocked;
        public final int batVal;
        public final int unlockDuration;
        public final Boolean doorOpened;

        public StateNotifyData(int result, boolean unlocked, int batVal, int unlockDuration, Boolean doorOpened) {
            this.result = result;
            this.unlocked = unlocked;
            this.batVal = batVal;
            this.unlockDuration = unlockDuration;
            this.doorOpened = doorOpened;
        }
    }
}
