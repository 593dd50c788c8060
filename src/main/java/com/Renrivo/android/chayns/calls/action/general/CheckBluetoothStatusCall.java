package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "checkBluetoothStatus": BluetoothFactory.isBluetoothEnabled. */
public class CheckBluetoothStatusCall extends BaseChaynsCall {
    private int bluetoothStatusType;
    private boolean ignoreIntent;
    private boolean ignoreCache;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).isBluetoothEnabled(bluetoothStatusType, ignoreIntent, ignoreCache, answer());
    }
}
