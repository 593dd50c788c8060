package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "bleIdentifierAdvertised": BluetoothFactory.bleIdentifierAdvertised. */
public class BleIdentifierAdvertisedCall extends BaseChaynsCall {
    private Boolean advertised;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        answer().callback(bluetoothFactory(requestHandler).bleIdentifierAdvertised(advertised));
    }
}
