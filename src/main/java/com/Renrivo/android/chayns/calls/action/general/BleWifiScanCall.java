package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "bleWifiScan": BluetoothFactory.bleWifiScan. */
public class BleWifiScanCall extends BaseChaynsCall {
    private String onlySlitte;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).bleWifiScan(onlySlitte, answer());
    }
}
