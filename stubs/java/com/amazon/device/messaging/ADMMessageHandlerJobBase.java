// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. This is no Amazon device: ADM is unsupported and has no registration.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public abstract class ADMMessageHandlerJobBase {
    protected abstract void onMessage(Context context, Intent intent);
    protected abstract void onRegistrationError(Context context, String error);
    protected abstract void onRegistered(Context context, String registrationId);
    protected abstract void onUnregistered(Context context, String registrationId);
}
