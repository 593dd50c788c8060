package com.Renrivo.android.chayns.calls.data;

/** Status values of the BLE scan stream (bleScanDevices). */
public class Ble {

    public enum BleStatus {
        STOPPED(0), STARTED(1), NO_BLUETOOTH(2), NO_LOCATION_PERMISSION(3);

        private final Integer value;

        BleStatus(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }
}
