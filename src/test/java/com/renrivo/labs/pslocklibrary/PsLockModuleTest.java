package com.renrivo.labs.pslocklibrary;

import static com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ParcelUuid;

import com.Renrivo.android.slitte.util.ServerSetting;
import com.renrivo.labs.deviceControlLibrary.BlePeripheral;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleSettings;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockCmdConfig;
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PsLockModuleTest {
    /** The lock: keeps its password, admin key and state, answers each command with [result, state]. */
    public static class Lock extends BlePeripheral {
        public String password = "4711", adminKey = "admin", name = "PS-1";
        public boolean unlocked, adminMode;
        int battery = 80, unlockDuration = 5;

        public Lock() {
            super("AA:BB:CC:00:00:01", PsLockUtil.serviceUuidDevice, PsLockCmdConfig.getInterestedNotifyCharacteristicUuids());
        }

        @Override
        protected void onWrite(UUID characteristic, byte[] v) {
            String text = new String(v, StandardCharsets.UTF_8);
            int result = 0;
            switch (PsLockCmdConfig.byCharacteristicUuid(new ParcelUuid(characteristic))) {
                case LOCK:
                    if (password.equals(text.substring(1))) unlocked = v[0] == 0;
                    else result = 1;
                    break;
                case ADMIN_MODE:
                    adminMode = adminKey.equals(text);
                    result = adminMode ? 0 : 1;
                    break;
                case NAME:
                    if (adminMode) name = text;
                    else result = 2;
                    break;
                default:
            }
            notify(characteristic, new byte[]{(byte) result, (byte) (unlocked ? 1 : 0), (byte) battery, 0, (byte) unlockDuration, 0});
        }
    }

    private Lock lock;
    private DeviceControlApp app;

    @Before
    public void setUp() {
        lock = new Lock();
        lock.advertise(lock.name, new byte[]{0, (byte) lock.battery});
        app = BlePeripheral.app();
    }

    private List<DeviceProgress> run(long bookingStart, DeviceAction... actions) {
        return BlePeripheral.run(app, ModuleType.PsLock, lock.mac, "token", bookingStart, actions);
    }

    private static List<ProgressType> types(List<DeviceProgress> steps) {
        List<ProgressType> types = new ArrayList<>();
        for (DeviceProgress p : steps) types.add(p.getProgressType());
        return types;
    }

    @Test
    public void unlockAndRequestStatusRunEndToEnd() {
        List<DeviceProgress> steps = run(System.currentTimeMillis() - 1000, new DeviceAction(300, 0, "4711"), new DeviceAction(0, -1));

        assertEquals(List.of(ON_SCAN_STARTED, ON_DEVICE_FOUND, ON_CONNECTING, ON_CONNECTED, ON_CONNECTION_READY,
                ON_ACTION_SENT, ON_DATA_CHANGED, ON_ACTION_SENT, ON_COMMAND_FINISHED), types(steps));
        assertTrue(lock.unlocked);
        PsLockData data = (PsLockData) BlePeripheral.endData;
        assertTrue(data.isUnlocked());
        assertEquals(80, (int) data.getBatVal());
        assertEquals(5, (int) data.getUnlockDuration());
    }

    @Test
    public void wrongPasswordMissingAdminModeAndExpiredBookingAreRefused() {
        long now = System.currentTimeMillis();
        List<DeviceProgress> wrongPassword = run(now, new DeviceAction(300, 0, "0000"));
        assertEquals(ON_COMMAND_FINISHED, wrongPassword.get(wrongPassword.size() - 1).getProgressType());
        assertFalse(lock.unlocked);
        assertFalse(((PsLockData) BlePeripheral.endData).isUnlocked());

        DeviceProgress noAdminMode = last(run(now, new DeviceAction(302, "NEW")));
        assertEquals(ProgressErrorType.REQUIRED_ACTION_MISSING, noAdminMode.getDeviceException().getExceptionType());

        DeviceProgress adminModeAfter = last(run(now, new DeviceAction(302, "NEW"), new DeviceAction(301, "admin")));
        assertEquals(ProgressErrorType.REQUIRED_ACTION_MISSING, adminModeAfter.getDeviceException().getExceptionType());
        assertEquals("PS-1", lock.name);

        run(now, new DeviceAction(301, "admin"), new DeviceAction(302, "NEW"));
        assertEquals("NEW", lock.name);

        DeviceProgress expired = last(run(now - 7_200_000, new DeviceAction(0, -1)));
        assertEquals(ON_COMMAND_ERROR, expired.getProgressType());
        assertEquals(ProgressErrorType.UNAUTHORIZED, expired.getDeviceException().getExceptionType());
    }

    @Test
    public void searchWithoutLockReportsEveryLockFoundUntilTheScanEnds() {
        List<DeviceProgress> steps = BlePeripheral.run(app, ModuleType.PsLock, null, "token", 0, new DeviceAction(0, (String) null));

        assertEquals(List.of(ON_SCAN_STARTED, ON_DEVICE_FOUND, ON_COMMAND_FINISHED), types(steps));
        DeviceProgress end = last(steps);
        assertEquals(1, end.getScanResult().size());
        assertEquals(lock.mac, end.getScanResult().get(0).getMac());
        assertEquals(80, (int) ((PsLockData) end.getScanResult().get(0).getData()).getBatVal());
        assertFalse(((PsLockData) end.getScanResult().get(0).getData()).isUnlocked());
    }

    @Test
    public void adminActionsNeedTheBookingServersYes() throws Exception {
        ModuleSettings settings = app.getModule(ModuleType.PsLock).getSettings();
        try (StubServer server = new StubServer(0).start()) {
            System.setProperty(ServerSetting.PROPERTY, server.base());
            settings.setValidateBookingUrl("https://bookings.company.example/validate");
            long now = System.currentTimeMillis();
            DeviceAction[] rename = {new DeviceAction(301, "admin"), new DeviceAction(302, "NEW")};

            DeviceProgress noToken = last(BlePeripheral.run(app, ModuleType.PsLock, lock.mac, null, now, rename));
            assertEquals(ProgressErrorType.UNAUTHORIZED, noToken.getDeviceException().getExceptionType());
            assertEquals("PS-1", lock.name);
            assertEquals(ON_COMMAND_FINISHED, last(BlePeripheral.run(app, ModuleType.PsLock, lock.mac, null, now, new DeviceAction(0, -1))).getProgressType());

            assertEquals(ON_COMMAND_FINISHED, last(run(now, rename)).getProgressType());
            assertEquals("NEW", lock.name);
        } finally {
            settings.setValidateBookingUrl("");
            System.clearProperty(ServerSetting.PROPERTY);
        }
    }

    private static DeviceProgress last(List<DeviceProgress> steps) {
        return steps.get(steps.size() - 1);
    }
}
