package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "bleConnectWifi": BluetoothFactory.bleConnectWifi. */
public class BleWifiConnectCall extends BaseChaynsCall {
    private String ssid;
    private String password;
    private int authorizationType;
    private String identifier;
    private String signature;
    private String bleAdvertiseId;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String ssidValue = required(ssid, "ssid");
        bluetoothFactory(requestHandler)
            .bleConnectWifi(ssidValue, password, authorizationType, identifier, signature, bleAdvertiseId, answer());
    }

    public static class BleConnectWifiCallResponse {
        private final int status;
        private final String message;

        public BleConnectWifiCallResponse(int status, String message) {
            this.status = status;
            this.message = message;
        }
    }
}
