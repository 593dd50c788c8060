package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "connectBluetoothDevice": BluetoothFactory.connectBluetoothDevice. */
public class ConnectBluetoothDeviceCall extends BaseChaynsCall {
    private String deviceName;
    private String deviceAddress;
    private String pin;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String deviceAddressValue = required(deviceAddress, "deviceAddress");
        bluetoothFactory(requestHandler).connectBluetoothDevice(deviceName, deviceAddressValue, pin, answer());
    }
}
