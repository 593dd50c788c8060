package com.Renrivo.android.chayns.calls.action.general;

/**
 * The second BLE lock action call; only its card update settings are named in the app (by the
 * two lambda files of the missing ChaynsBleDevicesFactory).
 */
public class BleLockActionCallV2 {

    public static class UpdateCard {
        private String cardId;
        private String data;

        public String getCardId() { return cardId; }
        public String getData() { return data; }
    }
}
