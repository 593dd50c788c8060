package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "stopBleWifiScan": BluetoothFactory.stopBleWifiScan. */
public class StopBleWifiScanCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).stopBleWifiScan();
    }
}
