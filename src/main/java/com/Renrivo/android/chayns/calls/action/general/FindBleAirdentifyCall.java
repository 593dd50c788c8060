package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import java.util.ArrayList;

/** Web call "startBlePersonSearch": BluetoothFactory.startBlePersonSearch. */
public class FindBleAirdentifyCall extends BaseChaynsCall {
    private boolean scan;
    private Integer timeout;
    private String pk;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).startBlePersonSearch(scan, timeout, answer(), pk);
    }

    public static class FindBleDevicesRetValue {
        private final ArrayList<String> devices;

        public FindBleDevicesRetValue(ArrayList<String> devices) {
            this.devices = devices;
        }
    }
}
