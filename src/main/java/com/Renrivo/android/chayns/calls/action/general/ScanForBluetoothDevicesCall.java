package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "scanForBluetoothDevices": BluetoothFactory.scanForBluetoothDevices. */
public class ScanForBluetoothDevicesCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).scanForBluetoothDevices(answer());
    }
}
