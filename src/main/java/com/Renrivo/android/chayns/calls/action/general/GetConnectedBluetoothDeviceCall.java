package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "getConnectedBluetoothDevice": BluetoothFactory.getConnectedBluetoothDevice. */
public class GetConnectedBluetoothDeviceCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).getConnectedBluetoothDevice(answer());
    }
}
