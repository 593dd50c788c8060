package com.renrivo.labs.zimoscooterlibrary.ScooterCmd;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.zimoscooterlibrary.ScooterUtil;

import java.util.Arrays;

import javax.crypto.Cipher;

/** A package the scooter notified, decrypted: [cmd, data length, data]. */
public class ScooterBleReadCommand {
    private final byte[] decryptedPackage;

    public ScooterBleReadCommand(byte[] rawData) throws DeviceException {
        decryptedPackage = ScooterUtil.crypt(Cipher.DECRYPT_MODE, rawData);
    }

    public byte[] getDecryptedPackage() { return decryptedPackage; }

    public int getCmd() {
        return decryptedPackage[0] & ~ScooterBleWriteCommand.READ_FLAG & 0xFF;
    }

    public int getLen() {
        return Math.min(decryptedPackage[1] & 0xFF, ScooterBleWriteCommand.MAX_DATA);
    }

    public byte[] getData() {
        return Arrays.copyOfRange(decryptedPackage, 2, 2 + getLen());
    }

    public boolean isAquireToken() {
        return getCmd() == ScooterBleWriteCommand.CMD_TOKEN;
    }
}
