package com.renrivo.labs.vianslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrivo.labs.deviceControlLibrary.BlePeripheral;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELKeyBean;
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ViansLockModuleTest {
    static final String CHIP = "C0FFEE000000000000000001", AUTH_KEY = "A00000000000000000000042";

    /** The lock: its password and granter; a logged-in app may change them and, in pairing mode, assemble it. */
    public static class Lock extends BlePeripheral {
        public String password = "123456", granter;
        public boolean pairingMode = true, loggedIn;

        public Lock(String mac) {
            super(mac, ViansLockModule.serviceUuid, Arrays.asList(ViansLockModule.writeCharacteristic, ViansLockModule.notifyCharacteristic));
        }

        @Override
        protected void onWrite(UUID characteristic, byte[] v) {
            String frame = new String(v, StandardCharsets.UTF_8), reply = "SUCC";
            if (frame.startsWith("PWD")) {
                loggedIn = frame.substring(3).equals(password);
                if (!loggedIn) reply = "FAILS";
            } else if (!loggedIn) reply = "FAILX";
            else if (frame.startsWith("KEY")) password = frame.substring(3);
            else if (frame.startsWith("AUTH")) granter = frame.substring(4);
            // pier data: chip id, battery digit, timeout (hex), index, key category, granter, index, password
            else reply = pairingMode ? "0" + CHIP + "9" + "1A" + "0" + "1" + granter + "000" + password + "0" + "SUCC" + "001" : "FAILK";
            notify(ViansLockModule.notifyCharacteristic, reply.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Lock lock = new Lock("AA:BB:CC:00:00:04");

    private DeviceProgress assemble(String password) {
        lock.advertise("VL-1", new byte[]{(byte) (lock.pairingMode ? 1 : 0)});
        DeviceControlApp app = BlePeripheral.app();
        // begin 1, end 2 as the assembly call books it: an assembly is no booking
        List<DeviceProgress> steps = BlePeripheral.run(app, ModuleType.ViansLock, lock.mac, "token", 1,
                new DeviceAction(300, password), new DeviceAction(302, "654321"), new DeviceAction(303, AUTH_KEY), new DeviceAction(304, 1));
        return steps.get(steps.size() - 1);
    }

    @Test
    public void assemblyYieldsTheLocksKeyData() {
        assertEquals(ProgressType.ON_COMMAND_FINISHED, assemble("123456").getProgressType());
        assertEquals("654321", lock.password);
        NELKeyBean key = ((ViansLockData) BlePeripheral.endData).getKeyData();
        assertEquals(CHIP, key.getChipId());
        assertEquals(AUTH_KEY, key.getEmpowerId());
        assertTrue(key.isAdmin());
        assertEquals(9, key.getKeyBatV());
        assertEquals("001", key.getIdentifier());
    }

    @Test
    public void errorRepliesEndTheAssemblyWithTheLocksErrorCode() {
        DeviceException wrongPassword = assemble("000000").getDeviceException();
        assertEquals(ProgressErrorType.UNAUTHORIZED, wrongPassword.getExceptionType());
        assertEquals("5001 PasswordError", wrongPassword.getMessage());
        assertEquals("123456", lock.password);

        // the assembly call refuses a lock found outside pairing mode by throwing from its listener
        lock = new Lock("AA:BB:CC:00:00:05");
        lock.pairingMode = false;
        lock.advertise("VL-2", new byte[]{0});
        List<DeviceProgress> refused = BlePeripheral.run(BlePeripheral.app(), new DeviceCommand(ModuleType.ViansLock,
                new DeviceBooking("1", lock.mac, null, "token", 1, 2), null, new DeviceAction[]{new DeviceAction(300, "123456")}), p -> {
            if (p.getProgressType() == ProgressType.ON_DEVICE_FOUND && !((ViansLockData) p.getDevice().getData()).getPairingMode())
                ViansLockModuleTest.<RuntimeException>raise(new DeviceException(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED, "not in pairing mode"));
        });
        assertEquals(ProgressType.ON_COMMAND_ERROR, refused.get(refused.size() - 1).getProgressType());
        assertEquals(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED, refused.get(refused.size() - 1).getDeviceException().getExceptionType());
        assertFalse(lock.loggedIn);

        lock = new Lock("AA:BB:CC:00:00:06");
        lock.pairingMode = false;
        DeviceException notPairing = assemble("123456").getDeviceException();
        assertEquals(ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED, notPairing.getExceptionType());
        assertEquals("6002 NO_button_error", notPairing.getMessage());
    }

    @SuppressWarnings("unchecked")
    private static <E extends Exception> void raise(Exception e) throws E {
        throw (E) e; // as a Kotlin listener throws the checked DeviceException
    }
}
