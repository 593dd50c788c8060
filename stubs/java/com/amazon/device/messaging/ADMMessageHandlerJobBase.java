// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. A run plays ADM by broadcasting ADM's intents (REGISTRATION, RECEIVE) to the app's receiver.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

/** The job handler: gets each ADM intent and calls the matching callback. */
public abstract class ADMMessageHandlerJobBase {
    protected abstract void onMessage(Context context, Intent intent);
    protected abstract void onRegistrationError(Context context, String error);
    protected abstract void onRegistered(Context context, String registrationId);
    protected abstract void onUnregistered(Context context, String registrationId);

    void handle(Context context, Intent intent) {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) onMessage(context, intent);
        else if (intent.hasExtra("error")) onRegistrationError(context, intent.getStringExtra("error"));
        else if (intent.hasExtra("unregistered")) onUnregistered(context, intent.getStringExtra("unregistered"));
        else onRegistered(context, intent.getStringExtra("registration_id"));
    }
}
