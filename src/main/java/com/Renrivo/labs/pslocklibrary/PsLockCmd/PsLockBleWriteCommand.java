package com.renrivo.labs.pslocklibrary.PsLockCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Request frames: STATE [1]; LOCK [0 unlock | 1 lock] + password; ADMIN_MODE admin key; NAME name (max 20 bytes);
 * UNLOCK_TIME seconds as 2 bytes big endian; PASSWORD new password; ADMIN_KEY new admin key (texts in UTF-8).
 */
public class PsLockBleWriteCommand implements PsLockBleCommand {
    public static final int MAX_TEXT_BYTES = 20;

    private final PsLockCmdConfig config;
    private final byte[] data;

    public PsLockBleWriteCommand(PsLockCmdConfig config, byte[] data) {
        this.config = config;
        this.data = data;
    }

    @Override
    public UUID getCharacteristicUuid() {
        return config.getCharacteristicUuid();
    }

    @Override
    public byte[] getData() {
        return data;
    }

    /** The frame of the action's BLE command bleCommandId; null when the action lacks the value it needs. */
    public static PsLockBleWriteCommand getWriteCommand(DeviceAction action, PsLockActionType actionType, int bleCommandId) throws DeviceException {
        PsLockCmdConfig config = PsLockCmdConfig.byCmdId(bleCommandId);
        if (config == null) return null;
        Integer value = action.getValue();
        switch (config) {
            case STATE:
                return new PsLockBleWriteCommand(config, new byte[]{1});
            case LOCK:
                if (action.getStringValue() == null || value == null || value < 0 || value > 1) return null;
                byte[] password = text(action.getStringValue());
                byte[] frame = new byte[password.length + 1];
                frame[0] = value.byteValue();
                System.arraycopy(password, 0, frame, 1, password.length);
                return new PsLockBleWriteCommand(config, frame);
            case UNLOCK_TIME:
                if (value == null || value < 0) return null;
                if (value > 0xFFFF) throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "unlock time too long: " + value);
                return new PsLockBleWriteCommand(config, new byte[]{(byte) (value >> 8), (byte) (int) value});
            default:
                return action.getStringValue() == null ? null : new PsLockBleWriteCommand(config, text(action.getStringValue()));
        }
    }

    private static byte[] text(String value) throws DeviceException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_TEXT_BYTES) throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "text longer than " + MAX_TEXT_BYTES + " bytes");
        return bytes;
    }
}
