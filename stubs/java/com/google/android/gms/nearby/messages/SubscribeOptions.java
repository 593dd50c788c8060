// Stand-in for Google Nearby Messages' SubscribeOptions (play-services-nearby, not served). The stand-in client
// scans BLE whatever the strategy says, so the strategy is kept and not otherwise read.
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {
    final Strategy strategy;

    SubscribeOptions(Strategy strategy) {
        this.strategy = strategy;
    }

    public static class Builder {
        private Strategy strategy = Strategy.BLE_ONLY;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy);
        }
    }
}
