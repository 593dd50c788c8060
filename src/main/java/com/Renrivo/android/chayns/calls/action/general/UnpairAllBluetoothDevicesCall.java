package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "unpairAllBluetoothDevices": BluetoothFactory.unpairAllBluetoothDevices. */
public class UnpairAllBluetoothDevicesCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).unpairAllBluetoothDevices(answer());
    }
}
