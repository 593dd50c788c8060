package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import java.util.ArrayList;

/** Web call "getBleDevices": BluetoothFactory.getBleDevices. */
public class GetBleDevicesCall extends BaseChaynsCall {
    private Integer status;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).getBleDevices(status, answer());
    }

    public static class GetBleDevicesRetValue {
        private final ArrayList<String> devices;

        public GetBleDevicesRetValue(ArrayList<String> devices) {
            this.devices = devices;
        }
    }
}
