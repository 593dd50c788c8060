package com.renrivo.labs.zimoscooterlibrary;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The scooter's GATT layout (one service, a write and a notify characteristic) and its cipher: every package is one
 * AES block (ECB, no padding) under the key the app sets.
 */
public class ScooterUtil {
    public static final UUID serviceUuidDevice = UUID.fromString("5a494d4f-0000-4000-8000-000000000000");
    public static final UUID writeCharacteristicDevice = UUID.fromString("5a494d4f-0001-4000-8000-000000000000");
    public static final UUID readCharacteristicDevice = UUID.fromString("5a494d4f-0002-4000-8000-000000000000");
    public static final int PACKAGE_SIZE = 16;

    private static String cryptKey;

    public static void setCryptKey(String cryptKeyHex) {
        cryptKey = cryptKeyHex;
    }

    public static void registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson();
    }

    public static byte[] crypt(int mode, byte[] block) throws DeviceException {
        ProgressErrorType error = mode == Cipher.ENCRYPT_MODE ? ProgressErrorType.ENCRYPT_ERROR : ProgressErrorType.DECRYPT_ERROR;
        if (cryptKey == null) throw new DeviceException(error, "no scooter key set");
        if (block == null || block.length != PACKAGE_SIZE) throw new DeviceException(error, "package is not " + PACKAGE_SIZE + " bytes");
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(BaseUtil.hexStringToByteArray(cryptKey), "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new DeviceException(error, e);
        }
    }
}
