package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActions;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockBooking;
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockSettings;
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugBooking;
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugControlResult;
import com.Renrivo.android.chayns.calls.data.Callback;

/** The web calls that drive BLE devices (locks, smart plugs); each answers a stream of progress steps. */
public interface BleDevicesFactory {
    void sendBleLockAction(BleLockSettings settings, BleLockBooking booking, BleLockActions actions, Callback<BleLockActionResult> callback);

    void mokoPlugControl(MokoPlugBooking booking, String validateBookingUrl, Boolean setSwitchState, Integer setSwitchStateAfterBoot,
                         Integer countdownTime, boolean getPowerConsumption, boolean disconnect, Callback<MokoPlugControlResult> callback);

    void assembleViansLock(String callingCode, String lockId, String lockName, Callback<AssembleViansLockResult> callback);
}
