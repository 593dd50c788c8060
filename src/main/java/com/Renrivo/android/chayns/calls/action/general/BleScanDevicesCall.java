package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "bleScanDevices": BluetoothFactory.bleScanDevices. */
public class BleScanDevicesCall extends BaseChaynsCall {
    private boolean onlySlitte;
    private String filter;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).bleScanDevices(onlySlitte, filter, answer());
    }
}
