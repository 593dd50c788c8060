// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. A run plays ADM by broadcasting ADM's intents (REGISTRATION, RECEIVE) to the app's receiver;
// asked to register, ADM sends the REGISTRATION itself.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/** ADM on this device: supported once it has handed the app a registration id. */
public class ADM {
    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";
    static volatile String registrationId;
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public boolean isSupported() { return registrationId != null; }
    public String getRegistrationId() { return registrationId; }
    /** ADM answers with a REGISTRATION intent to the app's receiver that holds a new registration id. */
    public void startRegister() {
        context.sendBroadcast(new Intent(ACTION_REGISTRATION).addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra("registration_id", "amzn1.adm-registration." + UUID.randomUUID()));
    }
    public void startUnregister() { }
}
