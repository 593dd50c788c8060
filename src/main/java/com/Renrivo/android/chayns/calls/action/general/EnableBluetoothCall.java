package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "enableBluetooth": BluetoothFactory.enabledBluetooth. */
public class EnableBluetoothCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).enabledBluetooth(answer());
    }
}
