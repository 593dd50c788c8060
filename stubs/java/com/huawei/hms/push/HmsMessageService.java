// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run delivers tokens and messages to the app's HmsMessageService subclass itself; there is no push server here.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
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
