package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "writeToBluetoothDevice": BluetoothFactory.writeToBluetoothDevice. */
public class WriteToBluetoothDeviceCall extends BaseChaynsCall {
    private String data;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String dataValue = required(data, "data");
        bluetoothFactory(requestHandler).writeToBluetoothDevice(dataValue, answer());
    }
}
