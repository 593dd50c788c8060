package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.RemoteInput;

import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.utils.thread.TaskExecutor;

/**
 * Runs a push notification's tap and actions: the tap opens the app at the push's tapp; a button or a typed reply
 * goes with the push it answers to the site's push backend, and the app stays closed.
 */
public class PushProcessorService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("buttonId")) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence reply = results == null ? null : results.getCharSequence(HuaweiMessageService.DIRECT_REPLY_KEY);
            int buttonId = intent.getIntExtra("buttonId", -1);
            int actionType = intent.getIntExtra("actionType", -1);
            String push = intent.getStringExtra("jsonPush");
            TaskExecutor.executeAsynchronous(() -> new SlitteDataConnector()
                    .sendPushAction(push, buttonId, actionType, reply == null ? null : reply.toString()));
        } else if (intent != null) {
            Intent open = new Intent(this, SlitteSplashScreenActivity.class).putExtras(intent)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String tappId = intent.getStringExtra("tappId");
            if (tappId != null && tappId.matches("-?\\d+")) open.putExtra(SlitteSplashScreenActivity.EXTRA_TAPPID, Integer.parseInt(tappId));
            startActivity(open);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
