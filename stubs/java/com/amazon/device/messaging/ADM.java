// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. A run plays ADM by broadcasting ADM's intents (REGISTRATION, RECEIVE) to the app's receiver.
package com.amazon.device.messaging;

import android.content.Context;

/** ADM on this device: supported once it has handed the app a registration id. */
public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static volatile String registrationId;

    public ADM(Context context) {
    }

    public boolean isSupported() { return registrationId != null; }
    public String getRegistrationId() { return registrationId; }
    public void startRegister() { }
    public void startUnregister() { }
}
