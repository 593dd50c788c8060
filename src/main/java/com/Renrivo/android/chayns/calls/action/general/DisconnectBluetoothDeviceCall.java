package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "disconnectBluetoothDevice": BluetoothFactory.disconnectBluetoothDevice. */
public class DisconnectBluetoothDeviceCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).disconnectBluetoothDevice(answer());
    }
}
