package com.Renrivo.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A push notification was dismissed: the counter of shown notifications starts again. */
public class ClearNotificationCounterBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        C2DMMessageManager.getInstance().clearNotificationCounter();
    }
}
