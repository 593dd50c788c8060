package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "unpairBluetoothDevice": BluetoothFactory.unpairBluetoothDevice. */
public class UnpairBluetoothDeviceCall extends BaseChaynsCall {
    private String deviceAddress;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String deviceAddressValue = required(deviceAddress, "deviceAddress");
        bluetoothFactory(requestHandler).unpairBluetoothDevice(deviceAddressValue, answer());
    }
}
