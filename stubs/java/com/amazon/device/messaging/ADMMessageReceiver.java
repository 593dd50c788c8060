// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. A run plays ADM by broadcasting ADM's intents (REGISTRATION, RECEIVE) to the app's receiver.
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Hands ADM's intents to the app's handler: to its job class where ADM runs jobs (API 26+; the job runs at once
 * here), else to its legacy handler service.
 */
public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<? extends ADMMessageHandlerBase> handlerClass;
    private Class<? extends ADMMessageHandlerJobBase> jobClass;

    public ADMMessageReceiver(Class<? extends ADMMessageHandlerBase> handlerClass) {
        this.handlerClass = handlerClass;
    }

    public void registerJobServiceClass(Class<? extends ADMMessageHandlerJobBase> jobClass, int jobId) {
        this.jobClass = jobClass;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            ADM.registrationId = intent.hasExtra("unregistered") ? null : intent.getStringExtra("registration_id");
        }
        if (jobClass == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(new Intent(intent).setClass(context, handlerClass));
            return;
        }
        try {
            jobClass.getDeclaredConstructor().newInstance().handle(context, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
