package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "startBluetoothConnectionListener": BluetoothFactory.startBluetoothConnectionListener. */
public class StartBluetoothConnectionListenerCall extends BaseChaynsCall {
    private boolean enable;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).startBluetoothConnectionListener(enable, answer());
    }
}
