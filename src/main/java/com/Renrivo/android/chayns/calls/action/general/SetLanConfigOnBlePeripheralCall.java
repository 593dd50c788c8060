package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "setLanConfigOnBlePeripheral": BluetoothFactory.setLanConfigOnBlePeripheral. */
public class SetLanConfigOnBlePeripheralCall extends BaseChaynsCall {
    private String deviceName;
    private boolean useDhcp;
    private String lanIp;
    private String subnet;
    private String gateway;
    private String dns;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String deviceNameValue = required(deviceName, "deviceName");
        bluetoothFactory(requestHandler)
            .setLanConfigOnBlePeripheral(deviceNameValue, useDhcp, lanIp, subnet, gateway, dns, answer());
    }

    public static class SetLanConfigOnBlePeripheralResponse {
        private final boolean success;
        private final String message;

        public SetLanConfigOnBlePeripheralResponse(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
