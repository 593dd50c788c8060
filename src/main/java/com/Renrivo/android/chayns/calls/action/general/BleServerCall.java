package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "bleServer": BluetoothFactory.bleServer. */
public class BleServerCall extends BaseChaynsCall {
    private boolean enable;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bluetoothFactory(requestHandler).bleServer(enable, answer());
    }

    public enum BleServerStatus {
        STOPPED(0), STARTED(1);

        private final int value;

        BleServerStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
