package com.renrivo.labs.mokoplug;

import static com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType.*;
import static com.renrivo.labs.mokoplug.MokoPlugModule.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.renrivo.labs.deviceControlLibrary.BlePeripheral;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;
import com.renrivo.labs.deviceControlLibrary.DeviceProgress;
import com.renrivo.labs.deviceControlLibrary.ModuleType;
import com.renrivo.labs.mokoplug.MokoPlugState.MokoplugData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MokoPlugModuleTest {
    /** The plug: switch, power-on state, countdown (switches over when it runs out); at 230 V it draws 100 mA while on. */
    public static class Plug extends BlePeripheral {
        public boolean on;
        int powerOnState = 2, countdownSet;
        long countdownEnd;

        public Plug() {
            super("AA:BB:CC:00:00:03", serviceUuid, Arrays.asList(writeCharacteristic, notifyCharacteristic));
        }

        @Override
        protected void onWrite(UUID characteristic, byte[] v) {
            ByteBuffer in = ByteBuffer.wrap(v), out = ByteBuffer.allocate(10);
            byte cmd = in.get();
            int value = in.getInt(), milliAmpere = on ? 100 : 0;
            long now = SystemClock.uptimeMillis();
            out.put(cmd);
            switch (cmd) {
                case CMD_SWITCH:
                    if (value >= 0) on = value == 1;
                    out.put((byte) (on ? 1 : 0));
                    break;
                case CMD_POWER_ON_STATE:
                    if (value >= 0) powerOnState = value;
                    out.put((byte) powerOnState);
                    break;
                case CMD_ELECTRICITY:
                    out.putShort((short) 2300).putShort((short) milliAmpere).putShort((short) (2300 * milliAmpere / 1000)).put((byte) 0);
                    break;
                case CMD_COUNTDOWN_SET:
                    countdownSet = value;
                    countdownEnd = value > 0 ? now + value * 1000L : 0;
                default:
                    out.put((byte) (countdownEnd > 0 ? 1 : 0)).putInt(countdownSet).putInt(countdownEnd > 0 ? (int) ((countdownEnd - now) / 1000) : 0);
            }
            notify(notifyCharacteristic, Arrays.copyOf(out.array(), out.position()));
        }
    }

    private final Plug plug = new Plug();
    private DeviceControlApp app;

    @Before
    public void setUp() {
        plug.advertise("MK-1", new byte[]{0, 0});
        app = BlePeripheral.app();
    }

    private MokoplugData run(DeviceAction... actions) {
        BlePeripheral.run(app, ModuleType.MokoPlug, plug.mac, "token", System.currentTimeMillis(), actions);
        return (MokoplugData) BlePeripheral.endData;
    }

    @Test
    public void switchesCountsDownAndReportsConsumption() {
        List<DeviceProgress> steps = BlePeripheral.run(app, ModuleType.MokoPlug, plug.mac, "token", System.currentTimeMillis(),
                new DeviceAction(100, 1), new DeviceAction(301, 60), new DeviceAction(200, -1), new DeviceAction(100, -1), new DeviceAction(203, -1));
        List<ProgressType> types = steps.stream().map(DeviceProgress::getProgressType).filter(t -> t != ON_ACTION_SENT && t != ON_DATA_CHANGED).collect(Collectors.toList());
        assertEquals(List.of(ON_SCAN_STARTED, ON_DEVICE_FOUND, ON_CONNECTING, ON_CONNECTED, ON_CONNECTION_READY, ON_COMMAND_FINISHED), types);
        MokoplugData data = (MokoplugData) BlePeripheral.endData;
        assertTrue(plug.on);
        assertTrue(data.getSwitchState());
        assertEquals(230f, data.getVoltage(), 0.01);
        assertEquals(0.1f, data.getCurrent(), 0.001);
        assertEquals(23f, data.getPower(), 0.01);
        assertTrue(data.getCountdownActivated());
        assertEquals(60, (int) data.getCountdownValueSet());
        assertTrue(data.getCountdownRemainingTimeS() > 50);
        assertNull(data.getPowerOnSwitchState());

        data = run(new DeviceAction(100, 0), new DeviceAction(301, 0), new DeviceAction(103, 0), new DeviceAction(200, -1));
        assertFalse(plug.on);
        assertFalse(data.getSwitchState());
        assertEquals(0f, data.getPower(), 0.01);
        assertFalse(data.getCountdownActivated());
        assertEquals(0, (int) data.getPowerOnSwitchState());
        assertEquals(0, plug.powerOnState);
    }

    @Test
    public void searchReportsEveryPlugWithItsAdvertisedStateAndUnknownActionsAreRefused() {
        List<DeviceProgress> steps = BlePeripheral.run(app, ModuleType.MokoPlug, null, "token", 0, new DeviceAction(0, (String) null));
        DeviceProgress end = steps.get(steps.size() - 1);
        assertEquals(ON_COMMAND_FINISHED, end.getProgressType());
        assertEquals(plug.mac, end.getScanResult().get(0).getMac());
        assertFalse(((MokoplugData) end.getScanResult().get(0).getData()).getSwitchState());

        steps = BlePeripheral.run(app, ModuleType.MokoPlug, plug.mac, "token", System.currentTimeMillis(), new DeviceAction(300, 1));
        assertEquals(ProgressErrorType.INVALID_PARAMETER, steps.get(0).getDeviceException().getExceptionType());
    }
}
