// Stand-in for the Wearable API (play-services-wearable, not served): this machine has no paired watch.
package com.google.android.gms.wearable;

import android.content.Context;

public final class Wearable {
    private Wearable() {
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }
}
