// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. A run plays ADM by broadcasting ADM's intents (REGISTRATION, RECEIVE) to the app's receiver.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/** The legacy handler: a service that gets each ADM intent and calls the matching callback. */
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);
    protected abstract void onRegistrationError(String error);
    protected abstract void onRegistered(String registrationId);
    protected abstract void onUnregistered(String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ADM.ACTION_RECEIVE.equals(intent.getAction())) onMessage(intent);
        else if (intent.hasExtra("error")) onRegistrationError(intent.getStringExtra("error"));
        else if (intent.hasExtra("unregistered")) onUnregistered(intent.getStringExtra("unregistered"));
        else onRegistered(intent.getStringExtra("registration_id"));
    }
}
