package com.renrivo.labs.zimoscooterlibrary.ScooterCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.zimoscooterlibrary.Data.CommunicationInterval;
import com.renrivo.labs.zimoscooterlibrary.Data.RideSet;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum.ScooterActionType;
import com.renrivo.labs.zimoscooterlibrary.ScooterUtil;

import javax.crypto.Cipher;

/**
 * A package to the scooter, before encryption: [cmd (| 0x80 to read), data length, data (max 10 bytes), zeros,
 * connection token in bytes 12..15]. The token request carries no token; the scooter answers it with [CMD_TOKEN, 4,
 * token] and ignores packages without the token of the connection.
 */
public class ScooterBleWriteCommand {
    public static final int CMD_NAME = 0x01;
    public static final int CMD_LOCK = 0x02;
    public static final int CMD_POWER = 0x03;
    public static final int CMD_TOKEN = 0x06;
    public static final int CMD_RIDE_SET = 0x10;
    public static final int CMD_COM_INTERVAL = 0x11;
    public static final int READ_FLAG = 0x80;
    public static final int MAX_DATA = 10;
    public static final int TOKEN_OFFSET = 12;

    private static byte[] connectionToken;

    private final int cmd;
    private byte[] data;
    private boolean read;

    public ScooterBleWriteCommand(int cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }

    public static ScooterBleWriteCommand getAquireTokenCommand() {
        return new ScooterBleWriteCommand(CMD_TOKEN, new byte[0]);
    }

    public static void setConnectionToken(byte[] token) {
        connectionToken = token;
    }

    public static void resetConnectionToken() {
        connectionToken = null;
    }

    /** The package for the action; null when a value it needs is missing. */
    public static ScooterBleWriteCommand getWriteCommand(DeviceAction action, ScooterActionType actionType, RideSet rideSet,
                                                         CommunicationInterval comInterval, int bleCommandId) throws DeviceException {
        Integer value = action.getValue();
        if (actionType.isReadAction(action)) return new ScooterBleWriteCommand(bleCommandId, new byte[0]);
        switch (bleCommandId) {
            case CMD_LOCK:
            case CMD_POWER:
                return new ScooterBleWriteCommand(bleCommandId, new byte[]{toByte(value, 1)});
            case CMD_RIDE_SET:
                if (!rideSet.isFromDevice()) return null;
                boolean speed = actionType.getNumVal() == 109;
                return new ScooterBleWriteCommand(bleCommandId, new byte[]{toByte(speed ? value : rideSet.getMaxSpeed(), 255),
                        toByte(speed ? rideSet.getAcceleration() : value, 255)});
            case CMD_COM_INTERVAL:
                if (!comInterval.isFromDevice()) return null;
                boolean driving = actionType.getNumVal() == 115;
                int d = driving ? value : comInterval.getDrivingS();
                int p = driving ? comInterval.getParkingS() : value;
                if (d > 0xFFFF || p > 0xFFFF) throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "interval too long");
                return new ScooterBleWriteCommand(bleCommandId, new byte[]{(byte) (d >> 8), (byte) d, (byte) (p >> 8), (byte) p});
            default:
                return null;
        }
    }

    private static byte toByte(int value, int max) throws DeviceException {
        if (value < 0 || value > max) throw new DeviceException(ProgressErrorType.INVALID_PARAMETER, "value out of range: " + value);
        return (byte) value;
    }

    public int getCmd() {
        return cmd;
    }

    public void transformToReadCommand() {
        read = true;
        data = new byte[0];
    }

    public byte[] getEncryptedPackage() throws DeviceException {
        byte[] block = new byte[ScooterUtil.PACKAGE_SIZE];
        block[0] = (byte) (cmd | (read ? READ_FLAG : 0));
        block[1] = (byte) data.length;
        System.arraycopy(data, 0, block, 2, Math.min(data.length, MAX_DATA));
        if (cmd != CMD_TOKEN) {
            if (connectionToken == null) throw new DeviceException(ProgressErrorType.ENCRYPT_ERROR, "no connection token");
            System.arraycopy(connectionToken, 0, block, TOKEN_OFFSET, 4);
        }
        return ScooterUtil.crypt(Cipher.ENCRYPT_MODE, block);
    }
}
