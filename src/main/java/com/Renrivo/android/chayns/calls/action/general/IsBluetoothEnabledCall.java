package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "isBluetoothEnabled": BluetoothFactory.isBluetoothEnabled. */
public class IsBluetoothEnabledCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        answer().callback(bluetoothFactory(requestHandler).isBluetoothEnabled());
    }
}
