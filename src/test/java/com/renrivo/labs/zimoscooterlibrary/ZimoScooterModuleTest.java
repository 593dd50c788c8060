package com.renrivo.labs.zimoscooterlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrivo.labs.deviceControlLibrary.BlePeripheral;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ZimoScooterModuleTest {
    static final String KEY = "00112233445566778899aabbccddeeff";

    /** The scooter: hands out a token per connection and answers only packages that carry it. */
    static class Scooter extends BlePeripheral {
        byte[] token;
        boolean locked = true;
        int maxSpeed = 20, acceleration = 3, ignored;

        Scooter() {
            super("AA:BB:CC:00:00:02", ScooterUtil.serviceUuidDevice, Arrays.asList(ScooterUtil.writeCharacteristicDevice, ScooterUtil.readCharacteristicDevice));
        }

        byte[] crypt(int mode, byte[] block) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(BaseUtil.hexStringToByteArray(KEY), "AES"));
                return cipher.doFinal(block);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        void reply(int cmd, byte... data) {
            byte[] block = new byte[16];
            block[0] = (byte) cmd;
            block[1] = (byte) data.length;
            System.arraycopy(data, 0, block, 2, data.length);
            notify(ScooterUtil.readCharacteristicDevice, crypt(Cipher.ENCRYPT_MODE, block));
        }

        @Override
        protected void onWrite(UUID characteristic, byte[] value) {
            byte[] p = crypt(Cipher.DECRYPT_MODE, value);
            int cmd = p[0] & 0x7F;
            boolean read = (p[0] & 0x80) != 0;
            if (cmd == 6) {
                token = new byte[4];
                new Random().nextBytes(token);
                reply(6, token);
                return;
            }
            if (token == null || !Arrays.equals(token, Arrays.copyOfRange(p, 12, 16))) {
                ignored++;
                return;
            }
            if (cmd == 2) {
                if (!read) locked = p[2] == 0;
                reply(2, (byte) (locked ? 0 : 1));
            } else if (cmd == 0x10) {
                if (!read) {
                    maxSpeed = p[2];
                    acceleration = p[3];
                }
                reply(0x10, (byte) maxSpeed, (byte) acceleration);
            }
        }
    }

    @Test
    public void tokenIsAcquiredOnConnectAndCarriedByEveryCommand() {
        Scooter scooter = new Scooter();
        scooter.advertise("ZIMO", null);
        DeviceControlApp app = BlePeripheral.app();
        ZimoScooterAppSettings settings = (ZimoScooterAppSettings) app.getModule(ModuleType.ZimoScooter).getSettings();
        settings.setCryptKey(null);
        DeviceProgress noKey = last(BlePeripheral.run(app, ModuleType.ZimoScooter, scooter.mac, "token", System.currentTimeMillis(), new DeviceAction(100, 1)));
        assertEquals(ProgressErrorType.ENCRYPT_ERROR, noKey.getDeviceException().getExceptionType());
        settings.setCryptKey(KEY);

        // setting the max speed needs the ride set from the scooter first: the module reads it before the set
        List<DeviceProgress> steps = BlePeripheral.run(app, ModuleType.ZimoScooter, scooter.mac, "token", System.currentTimeMillis(),
                new DeviceAction(100, 1), new DeviceAction(109, 25));

        assertEquals(ProgressType.ON_COMMAND_FINISHED, last(steps).getProgressType());
        assertTrue(steps.stream().anyMatch(p -> p.getProgressType() == ProgressType.ON_CONNECTION_READY));
        assertFalse(scooter.locked);
        assertEquals(25, scooter.maxSpeed);
        assertEquals(3, scooter.acceleration);
        assertEquals(0, scooter.ignored);
    }

    private static DeviceProgress last(List<DeviceProgress> steps) {
        return steps.get(steps.size() - 1);
    }
}
