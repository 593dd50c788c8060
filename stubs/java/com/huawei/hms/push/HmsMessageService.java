// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run supplies the device token (system property hms.token) and starts the app's HmsMessageService with messages.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * HMS core starts the app's service with action {@link #ACTION}: a new token comes as extra "token", a message as
 * extras "message_id" and "data" (the message's JSON); each is handed to the matching callback.
 */
public class HmsMessageService extends Service {
    public static final String ACTION = "com.huawei.push.action.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("token")) onNewToken(intent.getStringExtra("token"));
        else if (intent != null && intent.hasExtra("data")) onMessageReceived(new RemoteMessage(intent.getStringExtra("message_id"), intent.getStringExtra("data")));
        return START_NOT_STICKY;
    }

    public void onNewToken(String token) {
    }

    public void onTokenError(Exception e) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String messageId) {
    }

    public void onSendError(String messageId, Exception e) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
