package com.Renrivo.android.slitte.web.call;

import android.content.Context;

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActions;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockBooking;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockSettings;
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugBooking;
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugControlResult;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp;

/**
 * The BLE device calls of a web view: lock actions, smart plug control and Vians lock assembly, each run by its
 * helper on the device library this factory holds.
 */
public class ChaynsBleDevicesFactory implements BleDevicesFactory {
    private final Context context;
    private DeviceControlApp deviceControlApp;
    private final ChaynsBleLockFactory bleLockFactory = new ChaynsBleLockFactory(this);
    private final ChaynsMokoPlugFactory mokoPlugFactory = new ChaynsMokoPlugFactory(this);
    private final ChaynsViansLockAssembleFactory viansLockAssembleFactory = new ChaynsViansLockAssembleFactory(this);

    public ChaynsBleDevicesFactory(Context context) {
        this.context = context;
    }

    /** The device library, made on first use; null without a context. */
    public synchronized DeviceControlApp getDeviceControlAppInstance() {
        if (deviceControlApp == null && context != null) {
            deviceControlApp = new DeviceControlApp(context);
        }
        return deviceControlApp;
    }

    @Override
    public void sendBleLockAction(BleLockSettings settings, BleLockBooking booking, BleLockActions actions, Callback<BleLockActionResult> callback) {
        bleLockFactory.sendBleLockAction(settings, booking, actions, callback);
    }

    @Override
    public void mokoPlugControl(MokoPlugBooking booking, String validateBookingUrl, Boolean setSwitchState, Integer setSwitchStateAfterBoot,
                                Integer countdownTime, boolean getPowerConsumption, boolean disconnect, Callback<MokoPlugControlResult> callback) {
        mokoPlugFactory.mokoPlugControl(callback, booking, validateBookingUrl, setSwitchState, setSwitchStateAfterBoot, countdownTime, getPowerConsumption, disconnect);
    }

    @Override
    public void assembleViansLock(String callingCode, String lockId, String lockName, Callback<AssembleViansLockResult> callback) {
        viansLockAssembleFactory.assembleLock(callback, callingCode, lockId, lockName);
    }
}
